/*
 * Sends the device's Firebase registration token to the app's server whenever Firebase reports a
 * new one. onTokenRefresh reads the current token and passes it to sendRegistrationToServer. That
 * method builds a GET URL and makes one request, logging the status code or the kind of failure.
 */
package com.vallenor.adhoc;

import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class adhoc_FirebaseIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // Registration is skipped while adhoc_main.ADHOCID is null, so a token that arrives before
        // that ID exists is not sent.
        if(adhoc_main.ADHOCID != null) {
            HttpURLConnection connection = null;
            String push_url = "https://adhoc-server.example/adhoc/FB_register.php?data=";
            int data_code = 1;
            // Payload layout is "1,<ADHOCID>,<android_id>,<token>", appended directly after
            // "data=" in the query.
            String payload = (data_code + "," + adhoc_main.ADHOCID + "," + adhoc_main.android_id + "," + token);
            String urlToOpen_fb = push_url + payload;
            Log.i(TAG, "Registering refreshed token");

            // Catches run from most specific to least: both timeout types are IOException
            // subclasses and must come before it, or the compiler rejects them as unreachable.
            try {
                // Permitting everything keeps a thread policy that forbids network use from
                // rejecting the request made on this thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                Log.i("adhoc_TokenUpdate", "URL is: " + push_url);
                connection = (HttpURLConnection) (new URL(urlToOpen_fb).openConnection());
                connection.setReadTimeout(8000);
                connection.setConnectTimeout(8500); /* milliseconds */
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                connection.connect();
                // getResponseCode is what waits for the server's reply; the response body is never
                // read.
                Log.i("Registered_FB: ", "" + connection.getResponseCode());
            } catch (SocketTimeoutException e) {
                Log.e("adhoc_url_service", "DATA SOCKET TIMEOUT");

            } catch (ConnectTimeoutException ex) {
                Log.e("adhoc_url_service", "DATA SENDING TIMEOUT");

            } catch (IOException ioe) {
                Log.e("adhoc_url_service", "IO Exception!!!");

            } catch (Exception e) {
                Log.e("adhoc_url_service", "Exception!!!");
            } finally {
                // Runs on every path, including failures after the connection object was created.
                if (connection != null) connection.disconnect();
            }
        }
    }
}
