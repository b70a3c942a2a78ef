/*
 * Stand-in for Google Play services' ad service set-up (the ad service cannot be had here).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
