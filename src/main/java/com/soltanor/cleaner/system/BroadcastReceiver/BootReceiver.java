/*
 * Runs after a reboot. It clears the stored URI unless a persistable URI permission was recorded,
 * then re-arms the periodic start. It uses an alarm or a scheduled job depending on the API level.
 */
package com.soltanor.cleaner.system.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        //this reset uri after reboot if not have persistable permission
        SharedPreferences preferences = context.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        if (!preferences.getBoolean(PreferenceKeys.TAKE_PERSISTABLE_URI_PERMISSION_KEY, false)) {
            preferences.edit().putString(PreferenceKeys.URI_KEY, "").apply();
        }

        // API 21 (Lollipop) and below use an alarm. Newer versions use a scheduled job.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            SystemUtils.setStartAlarm(context);
        } else {
            SystemUtils.scheduleJobStart(context);
        }
    }
}
