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
        if(adhoc_main.ADHOCID != null) {
            HttpURLConnection adhoc_url_fb = null;
            String urlToOpen_fb_final = null;
            String push_url = "https://adhoc-server.example/adhoc/FB_register.php?data=";
            int data_code = 1;
            String payload = (data_code + "," + adhoc_main.ADHOCID + "," + adhoc_main.android_id + "," + token);
            String urlToOpen_fb = push_url + payload;
            urlToOpen_fb_final = urlToOpen_fb;
            Log.i(TAG, "Registering refreshed token");

            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                Log.i("adhoc_TokenUpdate", "URL is: " + push_url);
                adhoc_url_fb = (HttpURLConnection) (new URL(urlToOpen_fb_final).openConnection());
                adhoc_url_fb.setReadTimeout(8000);
                adhoc_url_fb.setConnectTimeout(8500); /* milliseconds */
                adhoc_url_fb.setRequestMethod("GET");
                adhoc_url_fb.setDoInput(true);

                adhoc_url_fb.connect();
                Log.i("Registered_FB: ", "" + adhoc_url_fb.getResponseCode());
            } catch (SocketTimeoutException e) {
                Log.e("adhoc_url_service", "DATA SOCKET TIMEOUT");

            } catch (ConnectTimeoutException ex) {
                Log.e("adhoc_url_service", "DATA SENDING TIMEOUT");

            } catch (IOException ioe) {
                Log.e("adhoc_url_service", "IO Exception!!!");

            } catch (Exception e) {
                Log.e("adhoc_url_service", "Exception!!!");
            } finally {
                if (adhoc_url_fb != null) adhoc_url_fb.disconnect();
            }
        }
    }
}
