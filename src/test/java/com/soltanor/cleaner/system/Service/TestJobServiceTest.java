/*
 * Runs the job service's onStartJob once and checks three results. It posts push notification 1
 * with a number from 100 to 499 in its text, schedules itself again as job 3, and creates two
 * vibrating channels with no sound at default importance.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestJobServiceTest {

    @Test
    public void jobPostsPushAndSchedulesItself() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // No job 3 exists beforehand, so the pending job found afterwards comes from this run.
        assertNull(shadowOf(scheduler).getPendingJob(3));

        // All its work is done on return, so the job must not stay running.
        assertFalse(Robolectric.buildService(TestJobService.class).create().get().onStartJob(null));

        Notification push = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String text = push.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Dropping every non-digit leaves the number, e.g. 237; any other digit in the text would
        // make the exact match two lines down fail.
        int number = Integer.parseInt(text.replaceAll("\\D", ""));
        assertTrue(text, number >= 100 && number < 500);
        assertEquals(app.getString(R.string.push_message_text, number), text);
        JobInfo job = shadowOf(scheduler).getPendingJob(3);
        assertEquals(TestJobService.class.getName(), job.getService().getClassName());

        // The channels that vibrate without "SOUND" in their name vibrate and play no sound.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[]{"com.coincast.app.VIBRATE_CHANNEL_ID", "com.coincast.app.LED_VIBRATE_CHANNEL_ID"}) {
            // A channel that was not created gives null here, and the next line then fails with a
            // NullPointerException.
            NotificationChannel channel = manager.getNotificationChannel(id);
            assertNull(id, channel.getSound());
            assertEquals(id, NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        }
    }
}
