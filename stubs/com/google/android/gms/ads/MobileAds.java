/*
 * Stand-in for Google Play services ads, which no registry here serves:  the global ads settings, which
 * are taken and ignored.
 */
package com.google.android.gms.ads;

public class MobileAds {

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
