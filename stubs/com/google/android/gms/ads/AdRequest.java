/*
 * Stand-in for the Google Mobile Ads SDK (not served on Maven Central; an ad network is not rebuilt
 * here): an ad request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * No ad was available to show.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
