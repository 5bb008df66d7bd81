/*
 * Stand-in for the kit bootstrap the application starts its crash reporting with (not rebuilt;
 * the code knows it only by this name): it starts nothing and logs the kits it is given.
 */
package kit.sdk.android.core;

import android.content.Context;
import android.util.Log;

import com.crash.report.CrashReportKit;

public class KitManager {
    private KitManager() {
    }

    public static void with(Context context, CrashReportKit... kits) {
        for (CrashReportKit kit : kits) {
            Log.i("KitManager", "with " + kit.getClass().getSimpleName());
        }
    }
}
