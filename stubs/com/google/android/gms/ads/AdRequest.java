/*
 * Stand-in for Google Play services ads, which no registry here serves:  an ad request, with its builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
