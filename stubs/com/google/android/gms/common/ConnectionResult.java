/*
 * Stand-in for Google Play services' connection results (the device's Play services app
 * cannot be had here).
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
