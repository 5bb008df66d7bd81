/*
 * Stand-in for Google Mobile Ads' AdRequest (not rebuilt): a request is built and carries
 * nothing on; every load it is given ends in ERROR_CODE_NO_FILL (see InterstitialAd).
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
