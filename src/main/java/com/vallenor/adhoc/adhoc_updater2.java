/*
 * Schedules a repeating wake-up broadcast that reports the device's last known location to the
 * backend, and handles each firing. setAlarm puts the two ids as extras on an intent aimed at this
 * receiver. AlarmManager fires it at once and then every fifteen minutes. Each firing reaches
 * onReceive, which reads the ids back, takes the newest fix from getLastLocation and sends it in
 * one GET request. Nothing is sent when the id extra is missing or empty, or when there is no fix.
 */
package com.vallenor.adhoc;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Background updater: an alarm that sends this device's last known location to the backend,
 * so that getdist20 can give the distances.
 */
public class adhoc_updater2 extends BroadcastReceiver {

    private static final String TAG = "ADHOC_UPDATER2";

    public static void setAlarm(Context context, String adhocId, String androidId) {
        Intent intent = new Intent(context, adhoc_updater2.class);
        intent.putExtra(adhoc_main.ADHOC_ID, adhocId);
        intent.putExtra(adhoc_main.ANDROID_ID, androidId);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same receiver gets the
        // same PendingIntent with its extras replaced. Calling setAlarm again therefore replaces
        // the schedule instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String adhocId = intent.getStringExtra(adhoc_main.ADHOC_ID);
        String androidId = intent.getStringExtra(adhoc_main.ANDROID_ID);
        if (adhocId == null || adhocId.isEmpty()) return;

        Location location = getLastLocation(context);
        if (location == null) return;

        // The data value is colon-separated: id, device id, latitude, longitude, and accuracy cut
        // to whole metres. For example, a fix at 38.0, 23.73 with accuracy 25.0 ends in
        // ":38.0:23.73:25".
        String url = "https://backend.example/adhoc/update.php?data=" + adhocId + ":" + androidId + ":"
                + location.getLatitude() + ":" + location.getLongitude() + ":" + (int) location.getAccuracy();

        try {
            // onReceive runs on the main thread, and this policy lets the blocking network call
            // below run there.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            HttpURLConnection connection = (HttpURLConnection) (new URL(url).openConnection());
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(8500); /* milliseconds */
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            connection.connect();
            // The response body is never read: only the status code is logged. Any failure, from a
            // bad URL to a timeout, is logged and dropped.
            Log.i(TAG, "Location sent: " + connection.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, "Location not sent", e);
        }
    }

    /* The newest of the GPS and network last known locations, or null. */
    private Location getLastLocation(Context context) {
        // This returns null only when both fine and coarse location are denied; either one is
        // enough to ask the providers.
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                &
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null) return network;
        if (network == null) return gps;
        // When both fixes have the same time, the GPS fix wins.
        return gps.getTime() >= network.getTime() ? gps : network;
    }
}
