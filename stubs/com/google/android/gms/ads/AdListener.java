/*
 * Stand-in for the Google Mobile Ads SDK (not served on Maven Central; an ad network is not rebuilt
 * here): the listener that InterstitialAd reports to. Every callback does nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
