/*
 * Stand-in for Google Mobile Ads' MobileAds (not rebuilt): there is no ad network here, so
 * initialize only logs what it is given.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "initialize " + applicationCode);
    }
}
