/*
 * Keeps a booster notification posted under one fixed id. Each start posts it at once, then
 * replaces any earlier Timer with one that rebuilds and reposts it every 28 seconds on the Timer's
 * thread. onDestroy cancels the timer and removes the notification.
 */
package com.soltanor.cleaner.system.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.soltanor.cleaner.system.Notification.BoosterNotification;
import com.soltanor.cleaner.system.config.PreferenceKeys;

import java.util.Timer;
import java.util.TimerTask;

public class ShowNotificationService extends Service {
    /**
     * Null until the first onStartCommand; replaced on every start.
     */
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A destroy before any start leaves timer null. The NullPointerException is caught.
        try {
            timer.cancel();
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every post uses the id BOOSTER_NOTIFICATION_ID, so this one cancel removes the
        // notification.
        notificationManager.cancel(PreferenceKeys.BOOSTER_NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context appContext = getApplicationContext();
        BoosterNotification boosterNotification = new BoosterNotification(appContext);
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(PreferenceKeys.BOOSTER_NOTIFICATION_ID, boosterNotification.build());

        // Cancelling the previous timer keeps one repeating task per service, however many starts
        // arrive.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Initial delay 0, so the timer also posts immediately and the notification is built twice
        // at each start. schedule uses a fixed delay of 28000 ms between runs.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("ShowNotification", "Showing notification in handler");
                BoosterNotification boosterNotification = new BoosterNotification(appContext);
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(PreferenceKeys.BOOSTER_NOTIFICATION_ID, boosterNotification.build());
            }
        }, 0, 28000L);

        // START_STICKY may restart the service with a null intent. onStartCommand never reads the
        // intent.
        return START_STICKY;
    }
}
