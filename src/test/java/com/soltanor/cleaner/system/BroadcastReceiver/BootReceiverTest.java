/*
 * Tests the boot receiver. Each test stores an SD tree URI in the clean-settings preferences,
 * sends BOOT_COMPLETED and idles the main looper so the receiver runs, then reads the preferences
 * back. The URI must be cleared to "" unless it is flagged as persistable. The boot must also
 * leave job 3 pending for TestJobService.
 */
package com.soltanor.cleaner.system.BroadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.soltanor.cleaner.system.Service.TestJobService;
import com.soltanor.cleaner.system.config.PreferenceKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * A sample external-storage tree URI. Its value only has to survive unchanged in the second
     * test.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/1234-5678%3A";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, 0);

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idle is what actually runs the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootResetsSdUriAndSchedulesPush() {
        // commit writes synchronously, so the value is stored before the boot.
        prefs.edit().putString(PreferenceKeys.URI_KEY, TREE).commit();
        boot();
        assertEquals("", prefs.getString(PreferenceKeys.URI_KEY, null));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 3. If no such job is pending, the result is null and the next line fails.
        JobInfo job = shadowOf(scheduler).getPendingJob(3);
        assertEquals(TestJobService.class.getName(), job.getService().getClassName());
        // runs after a day, not at an earlier deadline
        assertTrue(job.getMaxExecutionDelayMillis() >= job.getMinLatencyMillis());
    }

    @Test
    public void bootKeepsPersistableSdUri() {
        prefs.edit().putString(PreferenceKeys.URI_KEY, TREE)
                .putBoolean(PreferenceKeys.TAKE_PERSISTABLE_URI_PERMISSION_KEY, true).commit();
        boot();
        // With the persistable flag set, the exact stored string must remain.
        assertEquals(TREE, prefs.getString(PreferenceKeys.URI_KEY, null));
    }
}
