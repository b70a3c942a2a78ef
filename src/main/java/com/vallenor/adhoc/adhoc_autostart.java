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
        new adhoc_updater2();
        adhoc_updater2.setAlarm(context, getADHOCID(context), getAndroidID(context));
    }

    private String getAndroidID(Context context) {
        final SharedPreferences prefs1 = getGCMPreferences(context);
        String android_id1 = prefs1.getString("android_id", "");
        if (android_id1.isEmpty()) {
            return "";
        }
        return android_id1;
    }

    private String getADHOCID(Context context) {
        final SharedPreferences prefs1 = getGCMPreferences(context);
        String adhoc_id1 = prefs1.getString("adhoc_id", "");
        if (adhoc_id1.isEmpty()) {
            return "";
        }
        return adhoc_id1;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(adhoc_main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
