/*
 * Stand-in for Google Mobile Ads' AdListener (not rebuilt): the callbacks of an interstitial,
 * empty unless overridden. With this stand-in only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
