/*
 * Posts the booster reminder notification when it fires, unless the user has turned clean-up
 * reminders off in the shared settings.
 */
package com.soltanor.cleaner.system.BroadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.soltanor.cleaner.system.Notification.ReminderNotification;
import com.soltanor.cleaner.system.config.PreferenceKeys;

public class NotificationBoosterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // The default of true means the reminder is posted even when the preference was never
        // written. NavigationFragment uses the same default for its toggle.
        if (sharedPref.getBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, true)) {
            // The mode constant tells ReminderNotification which reminder content to build.
            ReminderNotification notification = new ReminderNotification(context, PreferenceKeys.BOOSTER_REMINDER);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // BOOSTER_REMINDER is both the reminder mode and the notification id, so a repeat post
            // replaces the earlier one.
            notificationManager.notify(PreferenceKeys.BOOSTER_REMINDER, notification.build());
        }
    }
}
