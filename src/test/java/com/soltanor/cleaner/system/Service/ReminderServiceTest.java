/*
 * Checks that the reminder service answers battery broadcasts. While discharging at level 19 it
 * posts the clean and boost reminders. Each reminder's button starts its own service, which
 * removes that notification and shows a toast. Battery states go in as sticky
 * ACTION_BATTERY_CHANGED broadcasts, and the notification manager's shadow is read to see what was
 * posted. The second test shows that charging, level 20, or the clean-up reminder preference set
 * to false post nothing.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;

import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {
    /**
     * JUnit builds a new test instance for each test, so these fields point at that test's
     * application and notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The broadcast is sticky, so a receiver registered later still gets the last state. Idling
     * the main looper lets receivers handle it before the caller asserts.
     */
    private void battery(int status, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        app.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button of reminder id and runs the service it starts, as the system would. */
    private void tapButton(int id, Class<? extends Service> type) {
        // The notification's RemoteViews are inflated into a throwaway parent so that the button's
        // click can fire its PendingIntent. Robolectric records the started service instead of
        // running it.
        shadowOf(manager).getNotification(id).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.button_remind_noti).performClick();
        // The recorded intent must name the expected service class; the next line builds that
        // service from it and gives it one start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    @Test
    public void lowBatteryPostsRemindersWhoseButtonsCleanAndBoost() {
        // Only the first test mounts storage and grants the write permission; it is also the only
        // one that runs the cleaning service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildService(ReminderService.class).create().startCommand(0, 1);

        // Level 19 while discharging posts both reminders; the second test shows that level 20
        // posts none.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 19);
        assertNotNull(shadowOf(manager).getNotification(PreferenceKeys.CLEAN_REMINDER));
        assertNotNull(shadowOf(manager).getNotification(PreferenceKeys.BOOSTER_REMINDER));

        tapButton(PreferenceKeys.CLEAN_REMINDER, CleanerCacheService.class);
        // Removal can come after delayed or background work, so Wait runs the main looper until
        // the reminder is gone, and fails after ten seconds.
        Wait.until(() -> shadowOf(manager).getNotification(PreferenceKeys.CLEAN_REMINDER) == null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_cleaned)));

        tapButton(PreferenceKeys.BOOSTER_REMINDER, CleanerMemoryService.class);
        Wait.until(() -> shadowOf(manager).getNotification(PreferenceKeys.BOOSTER_REMINDER) == null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_boosted)));
    }

    @Test
    public void noReminderWhenChargingAtAnotherLevelOrTurnedOff() {
        Robolectric.buildService(ReminderService.class).create().startCommand(0, 1);
        // Charging at 19 and discharging at 20 each post nothing, so both conditions are needed.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 19);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20);
        assertEquals(0, shadowOf(manager).size());

        // commit writes at once, so the setting is in place before the next broadcast; mode 0 is
        // MODE_PRIVATE.
        app.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, 0).edit()
                .putBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, false).commit();
        // This is the same state that posts both reminders in the first test.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 19);
        assertEquals(0, shadowOf(manager).size());
    }
}
