/*
 * Stand-in for Crashlytics Answers (not rebuilt): nothing is sent anywhere; each event is
 * written to the log with android.util.Log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i(TAG, "content view " + event.contentName + " " + event.customAttributes);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "custom " + event.eventName + " " + event.customAttributes);
    }
}
