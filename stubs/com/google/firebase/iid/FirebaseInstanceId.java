/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceId, which cannot be had here
 * (no served version still holds FirebaseInstanceIdService). It hands out one token,
 * made once for this install of the app, and never null.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
