/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceIdService: the service that the
 * push system calls when this install's token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
