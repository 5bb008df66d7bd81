/*
 * Shows or removes the booster notification based on a boolean extra in the incoming intent. Both
 * branches use the same notification id, so a later show replaces the current one and a hide
 * removes it.
 */
package com.soltanor.cleaner.system.BroadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soltanor.cleaner.system.Notification.BoosterNotification;
import com.soltanor.cleaner.system.config.PreferenceKeys;

public class ShowNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * This is the extra key senders must set to true to show the notification. It is public,
     * static and non-final.
     */
    public static String boosterNotificationExtra = "BOOSTER NOTIFICATION";
    @Override
    public void onReceive  (Context context, Intent intent) {
        // A missing extra reads as false, so an intent without it cancels the notification.
        Boolean showNotification= intent.getBooleanExtra(boosterNotificationExtra,false);
        if (showNotification){
            Log.d("ShowNotification","Showing notification");
            BoosterNotification notification = new BoosterNotification(context);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // notificationId is a unique int for each notification that you must define
            notificationManager.notify(PreferenceKeys.BOOSTER_NOTIFICATION_ID, notification.build());
        }else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling an id that is not currently shown has no effect.
            notificationManager.cancel(PreferenceKeys.BOOSTER_NOTIFICATION_ID);
        }
    }
}
