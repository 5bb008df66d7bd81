/*
 * Arms the app's daily start alarm through SystemUtils and fires it through the shadow alarm
 * manager, then idles the main looper so the receiver handles it. The test checks that
 * notification id 1 is posted with the push message. It also checks that exactly one alarm is
 * left, carrying START_TEST_SERVICE and set about a day ahead.
 */
package com.soltanor.cleaner.system.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartStopReceiverTest {

    @Test
    public void alarmPostsPushAndRearmsItself() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The daily alarm as the app arms it on old APIs.
        SystemUtils.setStartAlarm(app);
        // peek leaves the alarm in the schedule and returns the one to fire.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Notification push = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String ticker = push.tickerText.toString();
        // Pulls every digit out of the ticker. For example, a ticker containing 42 gives 42, and
        // formatting push_message_text with it must give back the same ticker. A ticker with no
        // digits fails in parseInt.
        assertEquals(app.getString(R.string.push_message_text, Integer.parseInt(ticker.replaceAll("\\D", ""))), ticker);
        // After firing, exactly one alarm remains, so the rearm does not pile up copies.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals("START_TEST_SERVICE", shadowOf(next.operation).getSavedIntent().getAction());
        long inAbout = next.triggerAtTime - System.currentTimeMillis();
        // Between a day minus 60 s and one day from now, which leaves room for the time taken by
        // the test itself.
        assertTrue(inAbout > AlarmManager.INTERVAL_DAY - 60000 && inAbout <= AlarmManager.INTERVAL_DAY);
    }
}
