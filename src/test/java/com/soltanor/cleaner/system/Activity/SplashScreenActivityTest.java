/*
 * Tests that the splash screen, started as the launcher starts it, moves on to MainActivity even
 * though Robolectric gives it no consent answer and no ad. The first test also checks that the
 * manifest's launch intent targets the splash and that its ad manager has continueOnClose set. The
 * second test sets the static ExpressApplication.premiumActive flag before launching and resets it
 * in finally, so the static value does not carry over.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.soltanor.cleaner.system.ExpressApplication;
import com.soltanor.cleaner.system.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** The launcher's splash gets no consent answer and no ad, and goes on to the main screen. */
    @Test
    public void launchGoesThroughConsentAndAdStepToMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The Application class from the manifest is in use, so its startup code has run.
        assertTrue(app instanceof ExpressApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // peek leaves the intent queued, so the assertion below can still take it.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.adManager.continueOnClose);
    }

    /** Launched again in a process whose splash has shown an ad (premiumActive): the main screen opens. */
    @Test
    public void launchWithPremiumActiveStillOpensMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ExpressApplication.premiumActive = true;
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Reset even on failure, because a static field keeps its value after the test.
            ExpressApplication.premiumActive = false;
        }
    }
}
