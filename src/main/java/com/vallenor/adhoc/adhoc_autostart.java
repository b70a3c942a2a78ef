/*
 * On any broadcast it receives, asks Firebase for the instance token without using the result. It
 * then schedules adhoc_updater2's alarm with the adhoc id and Android id read from the preferences
 * file named after adhoc_main. Either id is passed as an empty string when it is not stored.
 */
package com.vallenor.adhoc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

public class adhoc_autostart extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        FirebaseInstanceId.getInstance().getToken();
        adhoc_updater2.setAlarm(context, getADHOCID(context), getAndroidID(context));
    }

    private String getAndroidID(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String android_id = prefs.getString(adhoc_main.ANDROID_ID, "");
        if (android_id.isEmpty()) {
            return "";
        }
        return android_id;
    }

    private String getADHOCID(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String adhoc_id = prefs.getString(adhoc_main.ADHOC_ID, "");
        if (adhoc_id.isEmpty()) {
            return "";
        }
        return adhoc_id;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
