/*
 * A started service that watches battery broadcasts. While the device is not charging and the
 * level extra is 19, it sends BATTERY_ALMOST_LOW. Every such update at that level sends it again.
 * On destroy it unregisters and writes false under CLEAN_UP_REMINDER_KEY, and it returns
 * START_STICKY.
 */
package com.soltanor.cleaner.system.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

import com.soltanor.cleaner.system.config.PreferenceKeys;

public class ReminderService extends Service {
    /**
     * An instance field, so a recreated service starts at false and registers again.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra gives -1, which counts as not charging.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if (!isCharging) {
                // Raw level extra, with -1 when absent, so an update without it never triggers the
                // broadcast.
                int level = intent.getIntExtra("level", -1);
                if (level == 19 || level == 0.19) {
                    Intent i1 = new Intent("android.intent.action.BATTERY_ALMOST_LOW");
                    sendBroadcast(i1);
                }
            }
        }
    };


    /**
     * Start-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // IllegalArgumentException is thrown here if the receiver was never registered.
        try {
            unregisterReceiver(batteryReceiver);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // commit writes the preference synchronously before the service finishes destroying.
        getApplicationContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE).edit().putBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, false).commit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current state right
        // after registering. It is registered once, on the first start.
        if (!receiverRegistered) {
            registerReceiver(batteryReceiver, ifilter);
            receiverRegistered = true;
        }

        return START_STICKY;
    }
}
