/*
 * Shows the device's phone contacts in a list and, when one is tapped, encodes its number and
 * sends it with the stored adhoc id and adhoc_main.android_id to a server as a GET request.
 * onCreate sets up mAdapter with no cursor. If READ_CONTACTS is already held it starts
 * ListViewContactsLoader at once; otherwise it runs the permission prompt, and a grant in
 * onRequestPermissionsResult starts the loader. The loader fills the shared mMatrixCursor on a
 * background thread, hides the first contact whose encoded number equals the stored id, and swaps
 * the cursor into mAdapter. Both background tasks and onDestroy share the progress field, and the
 * screen finishes after a successful add, on back, or in onStop.
 */
package com.vallenor.adhoc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;

public class adhoc_add extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_READ_CONTACTS = 4;
    //phonebook
    ListView lstContacts = null;
    /**
     * Starts with no cursor and only shows rows once the loader swaps mMatrixCursor in.
     */
    HtmlCursorAdapter mAdapter;
    MatrixCursor mMatrixCursor;
    /**
     * Shared by the loader, AddConnection and onDestroy; each new show replaces the reference to
     * the previous dialog.
     */
    ProgressDialog progress;
    //adhoc id
    Context context;
    private static final boolean D = true;
    private static final String TAG = "ADHOC_ADD";
    //TextViews
    TextView top_small_text;
    TextView bottom_small_text;
    /**
     * Key of the stored id in the preferences file named after adhoc_main.
     */
    public static final String ADHOC_ID = "adhoc_id";
    //admob
    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); //hide the title bar

        context = getApplicationContext();
        setContentView(R.layout.add);
        ImageButton backBtn_add = (ImageButton) findViewById(R.id.backbutton_add);
        backBtn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adhoc_add.this.finish();
            }
        });
        top_small_text = (TextView) findViewById(R.id.infoAddtop);
        bottom_small_text = (TextView) findViewById(R.id.infoAddbottom);
        top_small_text.setText(getResources().getString(R.string.infoAddtop));
        // The red +CC prefix here matches the marker the loader puts in front of local numbers, so
        // the hint explains what the red part in the list means.
        if (adhoc_main.CC != null) {
            bottom_small_text.setText(Html.fromHtml("<font color=\"red\"><b>+" + adhoc_main.CC + "</b></font>" + getResources().getString(R.string.infoAddbottomCC)));
        } else {
            bottom_small_text.setText(getResources().getString(R.string.infoAddbottom));
        }
        //start ads
        mAdView = (AdView) findViewById(R.id.bottom_adhoc_add);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // Cursor adapters require the "_id" column; index 2 ("number") is what the click handler
        // reads back.
        mMatrixCursor = new MatrixCursor(new String[]{"_id", "name", "number"});
        mAdapter = new HtmlCursorAdapter(getBaseContext(), R.layout.add_items,
                null, new String[]{"name", "number"}, new int[]
                {R.id.name_phonebook, R.id.number_phonebook}, 0);
        lstContacts = (ListView) findViewById(R.id.list_contacts);
        lstContacts.setAdapter(mAdapter);

        ListViewContactsLoader listViewContactsLoader = new ListViewContactsLoader();
        // Three outcomes: show the rationale dialog, ask directly the first time and record that
        // it was asked, or do nothing once it was asked and no rationale is due.
        if (ActivityCompat.checkSelfPermission(adhoc_main.getAppContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                Log.i(TAG, "RC EXPL_NOK!");
                showExplanation("READ CONTACTS permission", "This permission is needed to display the names next to your contacts numbers.", Manifest.permission.READ_CONTACTS, REQUEST_PERMISSION_READ_CONTACTS);
            } else if (isFirstTimeAskingPermission(this, Manifest.permission.READ_CONTACTS)) {
                Log.i(TAG, "RC NOK!");
                firstTimeAskingPermission(this, Manifest.permission.READ_CONTACTS, false);
                requestPermission(Manifest.permission.READ_CONTACTS, REQUEST_PERMISSION_READ_CONTACTS);
            } else {
                // In this branch no request is made and the loader never runs, so the list stays
                // empty and the empty-contacts text is not set either.
                Log.i(TAG, "RC NOK2!");
            }
        } else {
            Log.i(TAG, "RC OK!");
            listViewContactsLoader.execute(); //we already have permissions - load contacts
        }
        lstContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // The item is the cursor moved to the tapped row; its number may carry the red
                // HTML prefix, which scrambleID2 strips.
                MatrixCursor cursor = (MatrixCursor) lstContacts.getItemAtPosition(position);
                String contactNumber = cursor.getString(2);
                // scrambleID2 returns "error" when encoding throws, for example when nothing is
                // left after stripping or a non-digit remains; it is called twice with the same
                // input.
                if (!scrambleID2(contactNumber).contains("error")) {
                    new AddConnection(scrambleID2(contactNumber)).execute();
                } else {
                    Toast.makeText(adhoc_add.this, getResources().getString(R.string.scrambling_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens the preferences file named after adhoc_main through this activity; the argument is not
     * used.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored id, or an empty string after logging when none is stored.
     */
    private String getADHOCID(Context context) {
        final SharedPreferences prefs1 = getGCMPreferences(context);
        String adhoc_id1 = prefs1.getString(ADHOC_ID, "");
        if (adhoc_id1.isEmpty()) {
            Log.i(TAG, "Adhoc id not found.");
            return "";
        }
        return adhoc_id1;
    }

    /**
     * Encodes a phone number as hex: each digit is XORed with the first digit, the key digit is
     * appended, and each entry gets an offset of (index+1)*10. Each entry is then written as two
     * hex digits and the whole string is reversed. Example for "1234": key 1, entries 0,3,2,5,1,
     * values 10,23,32,45,51, hex "0a17202d33", result "33d20271a0".
     */
    private String scrambleID2(String number) {
        // Markup, plus signs, dashes, parentheses, spaces and leading zeros are removed, so "+385
        // (91) 123" and "00385 91 123" both become "38591123" and encode the same.
        number = number.replaceAll("<font color=\"red\"><b>", "");
        number = number.replaceAll("</b></font>", "");
        number = number.replaceAll("\\+", "");
        number = number.replaceAll("-", "");
        number = number.replaceAll("\\(", "");
        number = number.replaceAll("\\)", "");
        number = number.replaceAll(" ", "");
        number = number.replaceFirst("^0*", "");
        //encode the phone number
        String xored = "";
        // Stays as the result if any step below throws.
        String hex = "error";
        try {
            int size = number.length();
            // Leading zeros are gone, so the key is the first non-zero digit; an empty string
            // makes charAt throw.
            int keybyte = Character.getNumericValue(number.charAt(0));
            ArrayList<String> ArrStrXOR = new ArrayList<String>();
            for (int i = 0; i < size; i++) {
                // A digit XORed with a key of 1 to 9 gives 0 to 15; parseInt throws on any
                // non-digit character.
                String XOR = "" + (Integer.parseInt(String.valueOf(number.charAt(i))) ^ keybyte);
                ArrStrXOR.add(i, XOR);
            }
            ArrStrXOR.add("" + keybyte);
            for (int i = 0; i < ArrStrXOR.size(); i++) {
                // The padding covers values under 16; from the 25th entry on, (i+1)*10 plus up to
                // 15 can exceed 0xff and give three hex digits.
                String temp = Integer.toHexString(((i + 1) * 10) + Integer.parseInt(ArrStrXOR.get(i)));
                if (temp.length() < 2) {
                    temp = "0" + temp;
                }
                xored += temp;
            }
            hex = new StringBuffer(xored).reverse().toString();
        } catch (Exception ex) {
        }
        return hex;
    }

    /**
     * Builds the contact rows off the UI thread into the shared mMatrixCursor, then hands them to
     * mAdapter on the UI thread.
     */
    private class ListViewContactsLoader extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the query and dismissed in onPostExecute.
            progress = ProgressDialog.show(adhoc_add.this, "",
                    getResources().getString(R.string.please_wait), true);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            ContentResolver contentResolver = getContentResolver();
            // Queries phone-number rows sorted by display name, so a contact with several numbers
            // yields several rows.
            Cursor cursor = contentResolver.query(contactsUri, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC ");
            int own_number_state = 0; //0-own number not found yet, 1-own number found (skip it), 2-already skipped
            while (cursor.moveToNext()) {
                String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                if (own_number_state == 0) {
                    String num2CMP;
                    // Numbers starting with + or 00 are compared as they are; others lose leading
                    // zeros and get adhoc_main.CC in front, so the comparison is against the
                    // international form.
                    if ((number.startsWith("+")) || (number.startsWith("00"))) {
                        num2CMP = number;
                    } else {
                        num2CMP = number.replaceFirst("^0*", "");
                        num2CMP = adhoc_main.CC + num2CMP;
                    }
                    // Reads preferences once per row until a match is found.
                    if (getADHOCID(context).equals(scrambleID2(num2CMP))) {
                        own_number_state = 1;
                    }
                }
                String addScrambled = scrambleID2(number);
                // The matching row sets state 1 and drops into the else branch, which moves to
                // state 2. That hides only the first match, and later rows are shown.
                if ((own_number_state == 0 || own_number_state == 2)) {
                    // International numbers are listed unchanged, but only if they can be encoded.
                    if (((number.startsWith("+")) || (number.startsWith("00"))) && !addScrambled.equals("error")) {
                        mMatrixCursor.addRow(new Object[]{contact_id, name, number});
                    } else {
                        // Other numbers need more than 7 characters and a known CC; "0911234567"
                        // with CC "385" becomes the red "+385" markup followed by "911234567".
                        // Shorter ones are dropped.
                        if ((number.length() > 7) && (adhoc_main.CC != null)) {
                            number = number.replaceFirst("^0*", "");
                            number = "<font color=\"red\"><b>+" + adhoc_main.CC + "</b></font>" + number;
                            mMatrixCursor.addRow(new Object[]{contact_id, name, number});
                        }
                    }
                } else {
                    own_number_state = 2;
                }
            }
            cursor.close();
            // Returns the field itself, the same object the row click casts back to MatrixCursor.
            return mMatrixCursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // Runs on the UI thread; the first swap replaces the null cursor given at
            // construction.
            mAdapter.swapCursor(cursor);
            if (progress != null) progress.dismiss();
            // With no rows, the list is hidden and the emptyContact text is set and used as its
            // empty view.
            if (lstContacts.getAdapter().getCount() < 1) {
                lstContacts.setVisibility(View.GONE);
                TextView txtEmptyContacts = (TextView) findViewById(R.id.emptyContact);
                txtEmptyContacts.setText(getResources().getString(R.string.emptycontacts));
                lstContacts.setEmptyView(txtEmptyContacts);
            }
        }
    }

    /**
     * Cursor adapter that parses each bound text as HTML, so the red country-code prefix renders
     * styled instead of as raw tags.
     */
    private class HtmlCursorAdapter extends SimpleCursorAdapter {
        public HtmlCursorAdapter(Context context, int layout, Cursor c,
                                 String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void setViewText(TextView v, String text) {
            v.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Sends one encoded number to the server and finishes the screen on success; the number is
     * fixed at construction and the execute arguments are not used.
     */
    private class AddConnection extends AsyncTask<String, Void, String> {
        String connection_number = "";

        private AddConnection(String conn) {
            connection_number = conn;
        }

        @Override
        protected String doInBackground(String... uri) {
            InputStream is = null;
            String result = "0";
            // The data parameter joins the stored id, the Android id and the encoded number with
            // colons, without URL encoding.
            String urlend = ("https://server.example/adhoc/add.php?data=" + getADHOCID(context) + ":" + adhoc_main.android_id + ":" + connection_number);
            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                double startTime, endTime;
                URL url = new URL(urlend);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // A 9 s read or 9.5 s connect timeout throws, is caught below and leaves result
                // "0".
                conn.setReadTimeout(9000);
                conn.setConnectTimeout(9500);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Times only connect(), in milliseconds, for the log line.
                startTime = System.currentTimeMillis();
                conn.connect();
                endTime = System.currentTimeMillis();
                double sum = endTime - startTime;
                int response = conn.getResponseCode();
                String thestring = "";
                // Only HTTP 200 counts as success; the body is read but only logged.
                if (response == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    is.close();
                    thestring = stringBuilder.toString();
                    result = "1";
                } else {
                    result = "0";
                }
                Log.e("adhoc_add", "The response is: " + response + "(" + thestring + ")" + sum + "[ms]");
            } catch (SocketTimeoutException ex) {
                Log.e("adhoc_add", "DATA SOCKET TIMEOUT");
            } catch (ConnectTimeoutException ex) {
                Log.e("adhoc_add", "DATA SENDING TIMEOUT");
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e("adhoc_add", "IO Exception!!!");
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.e("adhoc_add", "Exception!!!");
                ex.printStackTrace();
            } finally {
                if (progress != null) progress.dismiss();
            }
            // "1" only after a 200 response; any exception or other status leaves "0".
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (progress != null) progress.dismiss();
            // On success the screen closes; on failure a toast is shown and the list stays open
            // for another try.
            if (result.equals("1")) {
                finish();
            } else {
                Toast.makeText(adhoc_add.this, getResources().getString(R.string.add_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(adhoc_add.this, "",
                    getResources().getString(R.string.adding), true);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED with an empty intent to whatever started this screen.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen for any reason also ends it with RESULT_CANCELED, so it is not kept
        // in the back stack.
        setResult(RESULT_CANCELED, new Intent());
        adhoc_add.this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving the activity window; nulling it makes the
        // later dismiss checks skip it.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_CONTACTS:

                // An empty result array is treated as a denial; a grant starts a fresh loader,
                // since onCreate skipped it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                    new ListViewContactsLoader().execute();
                } else {
                    Toast.makeText(this, "Permission Denied!4", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Shows a dialog whose only button, OK, makes the permission request; closing it any other way
     * requests nothing.
     */
    public void showExplanation(String title,
                                String message,
                                final String permission,
                                final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this,
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Stores the flag under the permission name in adhoc_main.PREFS_FILE_NAME; onCreate writes
     * false just before the first request.
     */
    public void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        context.getSharedPreferences(adhoc_main.PREFS_FILE_NAME, MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
    }

    /**
     * Reads as true until firstTimeAskingPermission has stored a value for this permission.
     */
    public boolean isFirstTimeAskingPermission(Context context, String permission) {
        return context.getSharedPreferences(adhoc_main.PREFS_FILE_NAME, MODE_PRIVATE).getBoolean(permission, true);
    }
}
