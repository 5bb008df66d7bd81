/*
 * Runs a whole advanced boost on Robolectric. Two running apps, a Settings details screen with a
 * "Force stop" string, an enabled accessibility service, and bindable memory and booster services
 * are set up first. Pressing the clean button makes the booster open each app's details screen in
 * turn. For each app the Settings window is played to the driver twice, and the driver clicks
 * once. A window of this app's own package then makes the driver stop the booster, and destroying
 * the booster opens the result screen with the freed size and saves the boost time.
 */
package com.soltanor.cleaner.system.Service;

import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.GAME;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.app;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.bindable;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.rows;
import static com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest.runningApp;
import static com.soltanor.cleaner.system.Service.MyAccessibilityServiceTest.BUTTON;
import static com.soltanor.cleaner.system.Service.MyAccessibilityServiceTest.SETTINGS;
import static com.soltanor.cleaner.system.Service.MyAccessibilityServiceTest.LAYOUT;
import static com.soltanor.cleaner.system.Service.MyAccessibilityServiceTest.idleFor;
import static com.soltanor.cleaner.system.Service.MyAccessibilityServiceTest.node;
import static com.soltanor.cleaner.system.Service.MyAccessibilityServiceTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.accessibility.AccessibilityNodeInfo;

import com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivity;
import com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivityTest;
import com.soltanor.cleaner.system.Activity.DoneAdsActivity;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** The advanced boost: the booster walks the apps while the driver force-stops each. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChooseScanningBoostActivityTest.ShadowPssActivityManager.class,
        MyAccessibilityServiceTest.ShadowSearchableNode.class})
public class AdvancedBoosterServiceTest {

    @Test
    public void advancedBoostForceStopsEachAppThenOpensResult() {
        // Taken before any setup, so the saved "time-boost" value can be checked as no earlier
        // than the start of the run.
        long start = System.currentTimeMillis();
        ChooseScanningBoostActivityTest.freshDevice();
        runningApp(GAME, "Game", 0, 101, 20480, false);
        runningApp("com.example.mail", "Mail", 0, 102, 10240, false);
        MyAccessibilityServiceTest.installSettings("force_stop", "Force stop");
        // The secure settings list this app's MyAccessibilityService as enabled, written in the
        // package/class form that Android uses for that setting.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/" + MyAccessibilityService.class.getName());
        // Both services are set up before the activity is built. The booster's controller is kept
        // so that it can be destroyed by hand later.
        bindable(CleanerMemoryService.class);
        ServiceController<AdvancedBoosterService> booster = bindable(AdvancedBoosterService.class);
        // setupService only creates the service, so onServiceConnected, which the system would
        // normally call, is invoked by hand before any event arrives.
        MyAccessibilityService driver = Robolectric.setupService(MyAccessibilityService.class);
        driver.onServiceConnected();

        ChooseScanningBoostActivity activity = Robolectric.buildActivity(ChooseScanningBoostActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Waits for the scan to list both running apps before the clean button is pressed.
        Wait.until(() -> rows(list).size() == 2);
        activity.findViewById(R.id.btnClean).performClick();
        // Runs the main-looper tasks that are already due without moving the clock, so the first
        // details screen gets started.
        idleFor(0);

        // The details screens are expected in this order, GAME first and then mail. Each one is
        // taken off the started-activity queue in turn.
        for (String pkg : new String[]{GAME, "com.example.mail"}) {
            Intent details = shadowOf(app()).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:" + pkg, details.getDataString());
            // The details screen shows, and shows again once the app is stopped.
            AccessibilityNodeInfo forceStop = node(BUTTON, "Force stop");
            // The first window event leads to a delayed click. idleFor(1000) moves the clock far
            // enough for that click to run.
            driver.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null, forceStop)));
            idleFor(1000);
            // The same screen arrives again after the stop. The assertion below expects exactly
            // one click, so this second pass must not press the button again.
            driver.onAccessibilityEvent(window(SETTINGS, node(LAYOUT, null, forceStop)));
            idleFor(1000);
            assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK),
                    shadowOf(forceStop).getPerformedActions());
        }

        // Settings closed, the boost screen shows again: the driver stops the booster.
        driver.onAccessibilityEvent(window(app().getPackageName(), node(LAYOUT, null)));
        // getNextStoppedService consumes the stop request, so this check also shows that the
        // booster was the first service stopped.
        assertEquals(AdvancedBoosterService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The booster is destroyed here because the stop request alone does not destroy it. Its
        // teardown posts the result screen, which idleFor(0) then runs.
        booster.destroy();
        idleFor(0);

        Intent done = shadowOf(app()).getNextStartedActivity();
        assertEquals(DoneAdsActivity.class.getName(), done.getComponent().getClassName());
        // the apps' 30 MB, plus the one showAdAndFinish adds
        assertEquals((30L << 20) + 1, done.getLongExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, -1));
        assertTrue(activity.isFinishing());
        // The boost time is stored in the "cleanSetting" preferences under "time-boost". It must
        // be at least the start time taken at the top of the run.
        assertTrue(app().getSharedPreferences("cleanSetting", 0).getLong("time-boost", 0) >= start);
    }
}
