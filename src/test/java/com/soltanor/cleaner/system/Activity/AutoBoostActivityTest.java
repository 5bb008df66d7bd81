/*
 * Checks that AutoBoostActivity is already finishing once created and has started
 * AutoBoostService, and that this service, started with the recorded intent, shows the Auto Boost
 * toast.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.soltanor.cleaner.system.Service.AutoBoostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoBoostActivityTest {

    @Test
    public void startsAutoBoostServiceWhichToastsAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        AutoBoostActivity activity = Robolectric.buildActivity(AutoBoostActivity.class).create().get();
        assertTrue(activity.isFinishing());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoBoostService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is built and handed the recorded
        // intent by hand; startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(AutoBoostService.class, started).create().startCommand(0, 1);
        assertEquals("Auto Boost", ShadowToast.getTextOfLatestToast());
    }
}
