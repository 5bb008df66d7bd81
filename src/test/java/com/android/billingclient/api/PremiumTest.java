/*
 * Robolectric tests of the no-ads purchase. Each test opens MainActivity, clicks the no-ads drawer
 * item and then checks three things: the saved premium key, the premiumPurchased flag on
 * ExpressApplication, and whether AdManager asks for an interstitial. Owned SKUs go into the
 * static BillingClientImpl.ownedSkus, which tearDown empties. Ad requests are counted from the
 * InterstitialAd log tag, so ShadowLog is cleared just before each part whose requests are
 * counted. The main looper is idled after clicks and constructions so that posted work runs before
 * the assertions.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.soltanor.cleaner.system.Activity.MainActivity;
import com.soltanor.cleaner.system.Activity.SplashScreenActivity;
import com.soltanor.cleaner.system.ExpressApplication;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The "no ads" purchase, in the billing stand-in's package, which alone can make it paid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * Product id of the no-ads item, used both as the key in the premium preferences and as the
     * owned SKU.
     */
    private static final String SKU = "premium_disable_ads";
    private Application app;
    private SharedPreferences premium;
    /**
     * Counts ADIsClosed calls on owner; the second test reads it to see whether AdManager lets its
     * owner go on.
     */
    private int closed;
    private final AdManager.AdListener owner = new AdManager.AdListener() {
        @Override
        public void ADIsClosed() {
            closed++;
        }

        @Override
        public void ADLoaded() {
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences file where the purchase is expected under the SKU key; mode 0 is
        // MODE_PRIVATE.
        premium = app.getSharedPreferences("ExpressAndroidPrefs", 0);
    }

    @After
    public void tearDown() {
        // ownedSkus is static and outlives each test, so it is emptied here; otherwise a test that
        // adds the SKU would make the next test start as paid.
        BillingClientImpl.ownedSkus.clear();
    }

    /** Drawer 11: unpaid saves nothing and ads stay; paid is saved and the next launch has no ad. */
    @Test
    public void noAdsItemSavesPremiumOnlyWhenPaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.navigation_item_no_ads).performClick();
        idle();
        // Nothing is owned yet, so the click must leave no premium key at all, not even a false
        // one.
        assertFalse(premium.contains(SKU));
        ShadowLog.clear();
        // Without premium, building an AdManager gives exactly one interstitial load in the log
        // cleared just above.
        new AdManager(app, owner);
        assertEquals(1, adRequests());

        // Marking the SKU as owned before the second click is what lets that click find a purchase
        // and save it.
        BillingClientImpl.ownedSkus.add(SKU);
        main.findViewById(R.id.navigation_item_no_ads).performClick();
        idle();
        assertTrue(premium.getBoolean(SKU, false));

        ShadowLog.clear();
        // Drops activities started earlier in the test, so the peek below sees only what the
        // splash screen starts.
        shadowOf(app).clearNextStartedActivities();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Started with the package's launch intent, as a real app start would be.
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The splash screen reached MainActivity without a single interstitial load, now that
        // premium is saved.
        assertEquals(0, adRequests());
    }

    /** AdManager with premium: no request, and the owner still goes on, before or after. */
    @Test
    public void premiumAdManagerRequestsNothingAndOwnerGoesOn() {
        // The SKU is owned before MainActivity opens, so the first click already records the
        // purchase and sets the static premiumPurchased flag.
        BillingClientImpl.ownedSkus.add(SKU);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.navigation_item_no_ads).performClick();
        idle();
        assertTrue(ExpressApplication.premiumPurchased);
        ShadowLog.clear();

        // With premium, completed() does not call ADIsClosed at once; the close arrives only once
        // the looper runs, as the counts 0 and then 1 show.
        new AdManager(app, owner).completed();
        assertEquals(0, closed);
        idle();
        assertEquals(1, closed);

        // An AdManager built after premium is known: idling alone does not close it (the count
        // stays 1), while completed() then closes it without any idle (the count goes to 2).
        AdManager later = new AdManager(app, owner);
        idle();
        assertEquals(1, closed);
        later.completed();
        assertEquals(2, closed);
        // Neither AdManager loaded an ad.
        assertEquals(0, adRequests());
    }

    /**
     * Each log line under the InterstitialAd tag whose message starts with loadAd counts as one ad
     * request, so callers clear ShadowLog first.
     */
    private static int adRequests() {
        int requests = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
            if (item.msg.startsWith("loadAd")) {
                requests++;
            }
        }
        return requests;
    }

    /**
     * Runs the tasks now due on the main looper, so posted callbacks land before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
