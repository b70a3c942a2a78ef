/*
 * Collects the user's phone number, turns it into an encoded ID and registers that ID with a
 * server. onCreate prefills the field from adhoc_main.CC; the OK button runs checkingNumber, then
 * scrambleID2, then RegisterNewUser, which saves the device's Android ID and sends both IDs in one
 * blocking HTTP GET. Only when the server answers "1" or "2" is the encoded ID stored under
 * ADHOC_ID and returned with RESULT_OK and the ADHOC_NEWID extra. Back always ends the process;
 * finishing by other means ends it while no ADHOC_ID is stored.
 */
package com.vallenor.adhoc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;

public class adhoc_register extends AppCompatActivity {

    private static final String TAG = "ADHOC_REGISTER";
    private static final boolean D = true;
    EditText pn;
    TextView cc;
    /**
     * Reset on every click from checkingNumber's result; gates encoding and the network call.
     */
    Boolean RegisterGo = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firstregister);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        actionBar.setIcon(R.drawable.action_bar_adhoc);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#008800")));

        TextView tv = (TextView) findViewById(R.id.policy);
        tv.setText(Html.fromHtml("<a href=\"http://app-host.example/adhoc/privacy_policy/\">"+getResources().getString(R.string.policy)+"</a>"));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinkTextColor(Color.WHITE);

        Button go = (Button) findViewById(R.id.buttonOKregister);
        pn =  (EditText) findViewById(R.id.phoneInput);

        if(D) Log.i(TAG, "2");

        // With no country code the field gets "00", which checkingNumber later strips; otherwise
        // the cursor goes after the code so the user types the rest.
        if(adhoc_main.CC==null)
            pn.setText("00");
        else {
            pn.setText(adhoc_main.CC);
            pn.setSelection(pn.getText().length());
        }
        if(D) Log.i(TAG, "3 "+adhoc_main.CC);

        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
               // checkingNumber has already rewritten the field without leading zeros; on failure
               // the field is cleared instead.
               if(!checkingNumber(pn.getText().toString())) {
                   pn.setText("");
                   RegisterGo = false;
               } else {
                   RegisterGo = true;
               }
                if(RegisterGo) {
                    // Encodes the field text as left by checkingNumber, i.e. without leading
                    // zeros.
                    String newid = scrambleID2(pn.getText().toString());
                    // Runs the request inside the click handler; on false the screen stays open,
                    // possibly after an error toast.
                    if (RegisterNewUser(newid)) {
                        if (D) Log.i(TAG, "Register NewID: " + newid);
                        // Storing before finish means onPause and onDestroy find a non-empty
                        // ADHOC_ID and do not exit the process.
                        storeADHOC(adhoc_main.getAppContext(), newid);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("ADHOC_NEWID", newid);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        });
        if(D) Log.i(TAG, "9");
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void storeADHOC(Context context, String myid) {
        SharedPreferences prefs = getGCMPreferences(context);
        if(D) Log.d(TAG, "#############2 "+prefs.getString(adhoc_main.ADHOC_ID, ""));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(adhoc_main.ADHOC_ID, myid);
        editor.commit();
    }
    private void storeAndroid_id(Context context, String myid) {
        SharedPreferences prefs = getGCMPreferences(context);
        if(D) Log.d(TAG, "#############3 "+prefs.getString(adhoc_main.ANDROID_ID, ""));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(adhoc_main.ANDROID_ID, myid);
        editor.commit();
    }

    private boolean RegisterNewUser(String newid) {
        boolean res = false;
        String url = "";
        int responseCode = 0 ;
        String reply = "";

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; the fallback is "ts" followed by the current time in
        // milliseconds.
        if (android_id == null)
            android_id = "ts" + System.currentTimeMillis();
        // Saved before the request, so it stays stored even when registration fails.
        storeAndroid_id(adhoc_main.getAppContext(), android_id);
        url = "https://app-host.example/adhoc/fregister.php?data=" +newid +":" +android_id;

        try {
            // permitAll lifts StrictMode's network-on-main-thread check for this thread, which
            // lets the request run on the UI thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Log.e("adhoc_url_register", "URL is: "+url);
            URL url_t = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url_t.openConnection();
            // A read over 10 s or a connect over 10.5 s throws and is caught below, leaving res
            // false.
            conn.setReadTimeout(10000); /* milliseconds */
            conn.setConnectTimeout(10500); /* milliseconds */
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // conn_delay times only connect(), in milliseconds, for the log line.
            double now = System.currentTimeMillis();
            conn.connect();
            double conn_delay = System.currentTimeMillis() - now;
            responseCode = conn.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(input));
                StringBuilder total = new StringBuilder();
                String line;
                // Lines are joined without separators, so a body of "1" plus a newline compares as
                // "1".
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                input.close();
                reply = total.toString();

                // Only an exact "1" or "2" counts as success; any other body, including an empty
                // one, shows DB ERROR.
                if (reply.equals("1") || reply.equals("2")) {
                    res = true;
                } else {
                    Toast.makeText(this, "DB ERROR", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(this, "SERVER ERROR",Toast.LENGTH_SHORT).show();
            }
            Log.e("adhoc_url_register", "The response is: " + responseCode+ "("+reply+")" +(conn_delay)+"[ms]");

        }
        catch (SocketTimeoutException e) {
            // Each catch only logs, so res stays false and the user gets no toast on network
            // failure.
            Log.e("adhoc_url_register", "DATA SOCKET TIMEOUT");
        } catch (ConnectTimeoutException e) {
            Log.e("adhoc_url_register", "DATA SENDING TIMEOUT");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("adhoc_url_register", "IO Exception!!!");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("adhoc_url_register", "Exception!!!");
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Strips formatting and leading zeros, XORs each digit with the first digit, appends that
     * first digit, adds 10*(position+1), writes each value as at least two hex digits and reverses
     * the result. Example "0612": rs "612", key 6, XOR gives 0,7,4, then 6 is appended; adding
     * 10,20,30,40 gives 10,27,34,46, hex "0a1b222e", reversed "e222b1a0".
     */
    private String scrambleID2(String id) {
        //remove +, -, parentheses and spaces
        String digits = id.replaceAll("\\+","");
        digits = digits.replaceAll("-","");
        digits = digits.replaceAll("\\(","");
        digits = digits.replaceAll("\\)","");
        digits = digits.replaceAll("\\ ","");

        // Remove leading zeros
        String rs = digits.replaceFirst("^0*", "");
        String res = "";
        int lgt = rs.length();
        // After zero stripping the key digit is never 0, and XOR with itself always makes the
        // first value 0.
        int add =  Character.getNumericValue(rs.charAt(0));
        ArrayList<String> xored = new ArrayList<>();
        int n=0;
        for (n=0; n < lgt; n++) {
            //XOR
            xored.add(n, ""+(Integer.parseInt(String.valueOf(rs.charAt(n)))^add));
        }
        xored.add(n, ""+add);

        for (n=0; n < xored.size(); n++) {
            //+(n+1)*10
            int numb = Integer.parseInt(xored.get(n))+((n+1)*10);
            String hexString = Integer.toHexString(numb);
            // Only the first element can fall below 16, because from n=1 on at least 20 is added.
            if(hexString.length()<2)
                hexString="0"+hexString;
            res += hexString;
        }

        // The whole hex string is reversed, so each pair also reads backwards, e.g. "0a" ends as
        // "a0".
        StringBuffer revres = new StringBuffer(res);
        return revres.reverse().toString();
    }

    /**
     * Strips leading zeros and writes the result back into the field as a side effect. It passes
     * only if the result has at least seven characters, no '#' or '*', and no '+' after the first
     * character. Example: "00391234567" becomes "391234567", nine characters, and passes.
     */
    private boolean checkingNumber(String phone){
        boolean status=true;
        String rs = phone.replaceFirst("^0*", "");
        pn =  (EditText) findViewById(R.id.phoneInput);
        pn.setText(rs);

        int max_Length = 7;
        // indexOf > 0 lets a leading '+' through, e.g. "+391234567"; a '+' anywhere later fails
        // the check regardless of length.
        if(rs.indexOf("+")>0){
            max_Length = 8;
            status=false;
        }
        if(rs.indexOf("#")>=0 || rs.indexOf("*")>=0)status=false;

        if(rs.length()<max_Length) {
            status=false;
        }
        return status;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        // System.exit after finish ends the whole process, so Back here closes the app instead of
        // returning to a caller.
        System.exit(0);
    }
    // overriding onPause
    @Override
    public void onPause(){
        super.onPause();
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        // isFinishing separates a real close from a move to the background; with no stored
        // ADHOC_ID, registration never completed and the process is ended.
        if (isFinishing() && getGCMPreferences(this).getString(adhoc_main.ADHOC_ID, "").isEmpty()) System.exit(0);
    }

    public void onDestroy(){
        // Repeats the onPause check during teardown; any exception is swallowed so destruction
        // does not crash.
        try {
            super.onDestroy();
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            if (isFinishing() && getGCMPreferences(this).getString(adhoc_main.ADHOC_ID, "").isEmpty()) System.exit(0);
        } catch (Exception unused) {}
    }
}
