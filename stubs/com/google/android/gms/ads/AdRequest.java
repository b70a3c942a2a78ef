/*
 * Stand-in for Google Play services' ad request (the ad service cannot be had here).
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
