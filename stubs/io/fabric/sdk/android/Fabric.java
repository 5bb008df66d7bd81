/*
 * Stand-in for Fabric, the kit bootstrap the application starts Crashlytics with (not rebuilt):
 * it starts nothing and logs the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName());
        }
    }
}
