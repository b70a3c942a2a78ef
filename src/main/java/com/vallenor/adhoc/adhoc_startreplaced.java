/*
 * Broadcast receiver that, on each broadcast it receives, requests the Firebase token and re-arms
 * adhoc_updater2's alarm. It passes the ADHOC ID and Android ID that adhoc_register saved in the
 * preferences file named after adhoc_main.
 */
package com.vallenor.adhoc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

public class adhoc_startreplaced extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Request the FCM token; it is not stored here.
        FirebaseInstanceId.getInstance().getToken();
        // Reschedule the update alarm.
        adhoc_updater2.setAlarm(context, getADHOCID(context), getAndroidID(context));
    }

    /**
     * Returns the stored value, or an empty string when none is stored, so setAlarm never gets
     * null from here.
     */
    private String getAndroidID(Context context) {
        String android_id;
        android_id = getGCMPreferences(context).getString(adhoc_main.ANDROID_ID, "");
        if (android_id.isEmpty())
            return("");
        else
            return android_id;
    }

    private String getADHOCID(Context context) {
        String adhoc_id;
        adhoc_id = getGCMPreferences(context).getString(adhoc_main.ADHOC_ID, "");
        if (adhoc_id.isEmpty())
            return("");
        else
            return adhoc_id;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
