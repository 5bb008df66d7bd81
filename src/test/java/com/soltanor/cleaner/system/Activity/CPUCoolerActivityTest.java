/*
 * Robolectric tests of CPUCoolerActivity that reuse the device setup of
 * ChooseScanningBoostActivityTest. freshDevice resets that class's static lists, runningApp
 * installs apps with their running services, and bindable lets the cooler's bind reach a real
 * CleanerMemoryService. The first test follows one run from the shown temperature to the result
 * screen and then the repeat guard. The second test checks that the cooler's two service
 * connections are released on destroy. Both tests wait with Wait.until for background results
 * before reading started activities.
 */
package com.soltanor.cleaner.system.Activity;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.GAME;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.activityManager;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.app;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.bindable;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.runningApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.soltanor.cleaner.system.Service.CleanerMemoryService;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The CPU cooler. The temperature comes from the host's /proc/stat, so only its form is checked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChooseScanningBoostActivityTest.ShadowPssActivityManager.class,
        ChooseScanningBoostActivityTest.ShadowAndroidProcesses.class})
public class CPUCoolerActivityTest {

    @Test
    public void coolerShowsTemperatureKillsRunningAppsAndOpensResult() {
        // Taken before the run, so the saved cool time can be checked as no older than this test.
        long start = System.currentTimeMillis();
        // The helper class keeps its lists in static fields, and its @Before does not run here, so
        // they are reset by hand.
        ChooseScanningBoostActivityTest.freshDevice();
        runningApp(GAME, "Game", 0, 101, 20480, true);
        // A running system app beside the user game; the kill check below expects the game.
        runningApp("com.android.phone", "Phone", FLAG_SYSTEM, 102, 4096, true);
        // Lets the cooler's bind to CleanerMemoryService reach a created service instance.
        bindable(CleanerMemoryService.class);
        SharedPreferences prefs = app().getSharedPreferences("cleanSetting", 0);

        CPUCoolerActivity activity = Robolectric.buildActivity(CPUCoolerActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.weather_right).isShown());
        assertTrue(activity.findViewById(R.id.weather_top).isShown());
        TextView temperature = activity.findViewById(R.id.txt_cpu_temperature);
        // The temperature is produced in the background; the test waits until it is saved under
        // last-temperature and then expects the view to show the same string.
        Wait.until(() -> prefs.contains("last-temperature"));
        assertEquals(prefs.getString("last-temperature", null), temperature.getText().toString());
        // Digits, then a point or a comma depending on the locale's decimal separator, then
        // digits, e.g. 41.5 or 41,5.
        assertTrue(temperature.getText().toString().matches("\\d+[.,]\\d+"));

        Wait.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent done = shadowOf(app()).getNextStartedActivity();
        assertEquals(DoneAdsActivity.class.getName(), done.getComponent().getClassName());
        // one app cooled; openDoneAds adds one to the count
        assertEquals(2, done.getIntExtra(DoneAdsActivity.EXTRA_PROCESS_COUNT, -1));
        // getBackgroundPackage gives the package last passed to killBackgroundProcesses.
        assertEquals(GAME, shadowOf(activityManager()).getBackgroundPackage());
        // time-cool must be stamped at or after the test start.
        assertTrue(prefs.getLong("time-cool", 0) >= start);

        // Within 5 minutes the cooler says it is already done.
        CPUCoolerActivity again = Robolectric.buildActivity(CPUCoolerActivity.class).create().get();
        // A second cooler opened right away finishes during onCreate.
        assertTrue(again.isFinishing());
        // getNextStartedActivity already removed the first result above, so this returns the one
        // the second cooler started.
        done = shadowOf(app()).getNextStartedActivity();
        assertTrue(done.getBooleanExtra(DoneAdsActivity.EXTRA_ALREADY_DONE, false));
    }

    /** Destroyed after the scan and clean are done: both service connections are unbound. */
    @Test
    public void coolerUnbindsItsServiceConnectionsWhenDestroyed() {
        ChooseScanningBoostActivityTest.freshDevice();
        runningApp(GAME, "Game", 0, 101, 20480, true);
        bindable(CleanerMemoryService.class);
        ActivityController<CPUCoolerActivity> cooler = Robolectric.buildActivity(CPUCoolerActivity.class).setup();
        Wait.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // While the result is being opened, the shadow lists two ServiceConnections that are still
        // bound.
        assertEquals(2, shadowOf(app()).getBoundServiceConnections().size());
        cooler.pause().stop().destroy();
        // Destroy must unbind both; a leaked connection would keep this list non-empty.
        assertEquals(0, shadowOf(app()).getBoundServiceConnections().size());
    }
}
