/*
 * Stand-in for Google's mobile ads SDK, which is not served here: the callbacks that the app
 * overrides. The stand-in AdView never calls them, since no ad is ever served.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
