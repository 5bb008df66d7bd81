/*
 * Stand-in for the AdMob mediation adapter class (not rebuilt): only its class literal is used,
 * as the key of AdRequest.Builder.addNetworkExtrasBundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
