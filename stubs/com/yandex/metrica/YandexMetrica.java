/*
 * Stand-in for AppMetrica's YandexMetrica (not rebuilt): nothing is sent anywhere; the calls
 * are written to the log with android.util.Log.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate with key " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking for " + application.getPackageName());
    }
}
