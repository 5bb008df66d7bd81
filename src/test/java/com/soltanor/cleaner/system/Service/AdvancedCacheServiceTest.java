/*
 * Exercises the "powerful clean" path of AdvancedCacheService. A Settings package with a details
 * activity and the Storage and Clear cache strings is registered, overlays and the accessibility
 * service are allowed, and the service is made bindable through its own onBind. The junk screen is
 * opened with two cached apps. Each BROADCAST_ACCESSIBILITY from this app moves the clean to the
 * next details screen and updates the overlay, while one sent from another package is ignored.
 * After the last app the service broadcasts CLOSE_SETTING, and destroying it opens the result
 * screen with the group's size.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.soltanor.cleaner.system.Activity.ChooseScanningJunkActivity;
import com.soltanor.cleaner.system.Activity.DoneAdsActivity;
import com.soltanor.cleaner.system.Activity.WhiteListActivityTest;
import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvancedCacheServiceTest {
    private static final String SETTINGS = "com.android.settings";
    /**
     * The application context, shared by the helpers for the package manager, broadcasts and
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** "powerful clean" walks each app's details screen under the overlay, then the result screen shows the size. */
    @Test
    public void powerfulCleanWalksEachAppThenShowsSizeFreed() throws Exception {
        settingsApp();
        // Overlays are allowed because the clean shows its progress in overlay views, which
        // overlayText reads back.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + MyAccessibilityService.class.getName());
        ServiceController<AdvancedCacheService> service = Robolectric.buildService(AdvancedCacheService.class).create();
        // Maps the service intent to the binder from this very instance, so a bind from the screen
        // reaches the same service that is destroyed at the end.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AdvancedCacheService.class),
                new ComponentName(app, AdvancedCacheService.class), service.get().onBind(null));
        // 200,000 + 100,000 = 300,000. This matches the group size passed below and the size
        // expected on the result screen.
        ArrayList<AppInfo> caches = new ArrayList<>(Arrays.asList(new AppInfo("com.alpha", 200_000L, "Alpha", 0), new AppInfo("com.beta", 100_000L, "Beta", 0)));
        // The empty-folder and APK groups hold no files and size 0, so only the app-cache group
        // adds to the freed size.
        Intent list = new Intent(app, ChooseScanningJunkActivity.class)
                .putExtra("clean_app_cache", new AppGroupItem(300_000, true, caches, 0))
                .putExtra("clean_empty_folders", new AppGroupItem(0, true, new ArrayList<>(), 2))
                .putExtra("clean_apk_files", new AppGroupItem(0, true, new ArrayList<>(), 3));
        ActivityController<ChooseScanningJunkActivity> screen = Robolectric.buildActivity(ChooseScanningJunkActivity.class, list).setup();
        // Runs the screen's posted start-up work before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        screen.get().findViewById(R.id.btn_powerful_junk_clean).performClick();
        // The walk follows the list order, so com.alpha's details screen comes first.
        assertEquals(Uri.parse("package:com.alpha"), nextDetailsScreen());
        // another app's broadcast does not move the clean on
        String other = WhiteListActivityTest.install("com.example.other", "Other");
        // The broadcast is sent from another package's context. peekNextStartedActivity leaves the
        // queue as it is, so the check only shows that no details screen was started.
        app.createPackageContext(other, 0).sendBroadcast(new Intent("BROADCAST_ACCESSIBILITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).peekNextStartedActivity().getAction());
        // what MyAccessibilityService sends once it has pressed Clear cache
        app.sendBroadcast(new Intent("BROADCAST_ACCESSIBILITY"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("package:com.beta"), nextDetailsScreen());
        // The counter shows the 1-based position of the current app out of the total: the second
        // of two apps.
        assertEquals("Cleaning 2/2...", overlayText(R.id.txt_boosting_count));
        app.sendBroadcast(new Intent("BROADCAST_ACCESSIBILITY"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the second app is reported done, 2 of 2 apps gives 100 percent.
        assertEquals("100", overlayText(R.id.txt_percent_boosting));
        // Takes the newest broadcast of all those sent so far, which must be the service's request
        // to close Settings.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("CLOSE_SETTING", last.getStringExtra("STATE"));
        // MyAccessibilityService then stops the service
        service.destroy();

        Intent done = shadowOf(app).getNextStartedActivity();
        assertNotNull("no result screen", done);
        assertEquals(DoneAdsActivity.class.getName(), done.getComponent().getClassName());
        // 300,000 is the size of the app-cache group given to the screen, not a sum recomputed
        // from the apps.
        assertEquals(300_000L, done.getLongExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, 0));
        screen.pause().stop().destroy();
    }

    /** A Settings app that shows app details and has the "Storage" and "Clear cache" strings. */
    private void settingsApp() {
        // The details activity is registered under the Settings package so that a details intent
        // can resolve to it.
        ComponentName details = new ComponentName(SETTINGS, SETTINGS + ".InstalledAppDetails");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(details);
        // The filter matches ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI in the
        // default category, which is the form of the intents checked by nextDetailsScreen.
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        pm.addIntentFilterForActivity(details, filter);
        Resources base = app.getResources();
        // Resources registered for the Settings package answer by name. "storage_settings" gives
        // id 1 and "Storage". "clear_cache_btn_text" gives id 2 and "Clear cache". Any other name
        // gives 0, and getString returns "Clear cache" for every id except 1.
        ShadowPackageManager.resources.put(SETTINGS, new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("storage_settings") ? 1 : name.equals("clear_cache_btn_text") ? 2 : 0;
            }

            @Override
            public String getString(int id) {
                return id == 1 ? "Storage" : "Clear cache";
            }
        });
    }

    /**
     * Consumes the next started activity, checks that it is a details screen, and returns its
     * "package:" URI.
     */
    private Uri nextDetailsScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        return next.getData();
    }

    private String overlayText(int id) {
        // The overlay views are read from the shadow of the service's static windowManager. The
        // first view that contains the id supplies the text, and an AssertionError is thrown when
        // none does.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(AdvancedCacheService.windowManager)).getViews();
        for (View view : views) {
            if (view.findViewById(id) != null) {
                return ((TextView) view.findViewById(id)).getText().toString();
            }
        }
        throw new AssertionError("no overlay");
    }
    /** An ad still loading when the service goes (slow network): its end opens the result screen. */
    @Test
    public void adStepEndingAfterDestroyOpensResult() {
        // A plain activity acts as the screen that starts the clean and should be finished by it.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceController<AdvancedCacheService> service = Robolectric.buildService(AdvancedCacheService.class).create();
        service.get().startAdvancedCleanCache(new ArrayList<AppInfo>(), screen);
        // reloadAd starts an ad step that is still pending when the service is destroyed on the
        // next line.
        service.get().adHelper.reloadAd();
        service.destroy();
        // Idling lets the pending ad step end after the destroy. That end is what starts the
        // result screen checked below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(DoneAdsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
