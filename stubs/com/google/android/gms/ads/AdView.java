/*
 * Stand-in for Google Mobile Ads' AdView (not rebuilt): an empty view that never shows an ad;
 * destroy() has nothing to release.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void destroy() {
    }
}
