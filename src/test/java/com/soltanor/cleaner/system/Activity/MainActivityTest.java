/*
 * Tests the main screen and its drawer under Robolectric against a fixed device. setUp stubs
 * ActivityManager memory and the data directory's StatFs and opens the clean-settings preferences
 * that the screen writes, so every test checks stored state through the same prefs field. Each
 * test builds its own MainActivity and drives it by clicks, back presses, key lifecycle steps or a
 * recreate, then checks text, dialogs, preferences and the intents, services and broadcasts that
 * Robolectric records. The static shadow below is installed only by the dashboard test, where it
 * supplies the memory held by other processes.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soltanor.cleaner.system.Object.CircleProcess.ArcProcess;
import com.soltanor.cleaner.system.Service.ReminderService;
import com.soltanor.cleaner.system.Service.ShowNotificationService;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.LanguagePickerDialog;
import com.soltanor.cleaner.system.dialog.RateDialog;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;

    /** Robolectric has no getProcessMemoryInfo: here every process holds 512 MB (PSS). */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // otherPss is counted in kB, so 512 * 1024 kB is 512 MB.
            info.otherPss = 512 * 1024;
            // Whatever pids are passed, the result holds one entry.
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // 4 GB of RAM with 1.5 GB free, 32 GB of storage with 20 GB free.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GB; 3L << 29 is 1610612736 bytes, that is 1.5 GB free.
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // With Robolectric's 4096-byte blocks, 8 << 20 blocks make 32 GB and 5 << 20 blocks make
        // 20 GB, both free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 << 20, 5 << 20, 5 << 20);
    }

    /** Figures from the device, the gauge to the computed %, the "Boost+" shortcut once. */
    @Test
    @Config(shadows = ShadowProcessMemory.class)
    public void dashboardShowsDeviceFiguresGaugeAndShortcut() {
        // A service running in another app's process with pid 4242, so that process's memory is
        // taken into account.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.example.music", "com.example.music.Player");
        service.process = "com.example.music";
        service.pid = 4242;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("1.5 G ", text(activity, R.id.txt_free_ram));
        assertEquals("4.0 G ", text(activity, R.id.txt_total_ram));
        // Used RAM is 4 - 1.5 = 2.5 GB of 4, which is 62.5 % shown as 62; used storage is 12 of 32
        // GB, which is 37.5 % shown as 37.
        assertEquals("62", text(activity, R.id.percent_ram_usage));
        assertEquals("20.0 G ", text(activity, R.id.txt_storage_free));
        assertEquals("32.0 G ", text(activity, R.id.txt_storage_total));
        assertEquals("37", text(activity, R.id.txt_percent_storage_usage));
        // 1.5 GB free against 0.5 GB held by another app's service: the gauge goes to 75 %.
        View hand = activity.findViewById(R.id.meter_hand);
        // The meter hand's animation starts later, so this waits for it, and then 4 s of
        // main-looper time let it run to its end.
        Wait.until(() -> hand.getAnimation() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // ArcProcess keeps its progress to itself (no getter).
        ArcProcess gauge = activity.findViewById(R.id.circle_process);
        assertEquals(75, (int) ReflectionHelpers.getField(gauge, "progress"));

        Intent shortcut = shortcutBroadcast();
        assertEquals("Boost+", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ChooseScanningBoostActivity.class.getName(), target.getComponent().getClassName());
        // Cleared so that a second launch in the same test can be checked for a new shortcut
        // broadcast; none may come, since the shortcut is sent only once.
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shortcutBroadcast());
    }

    /** The menu icon opens the drawer, items open their screens, version, back twice exits. */
    @Test
    public void drawerItemsOpenTheirScreensAndBackTwiceExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is an ImageButton child; every such child gets clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        drawFrames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Version 1.0", text(activity, R.id.txt_version));

        // items and screens are parallel arrays, so item i must start screen i.
        int[] items = {R.id.navigation_item_white_list, R.id.navigation_item_duplicate_file,
                R.id.navigation_item_phone_info, R.id.navigation_item_game2048};
        Class<?>[] screens = {WhiteListActivity.class, DuplicateFileActivity.class,
                PhoneInfoActivity.class, Game2048Activity.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        drawFrames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2 s a back press counts as the first again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The second press within the window finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** toggleService through the drawer toggles: stored state, service stopped or started. */
    @Test
    public void drawerTogglesStoreStateAndStopOrStartTheirServices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View notification = activity.findViewById(R.id.toggle_nav_notification);
        View reminder = activity.findViewById(R.id.toggle_nav_clean_up_reminder);
        // Both on after the first start, as the drawer shows them from the stored state.
        assertTrue(((ToggleButton) notification).isChecked() && ((ToggleButton) reminder).isChecked());
        // Cleared so that the next started or stopped service is the one the toggle caused.
        shadowOf(app).clearStartedServices();

        // Turning it off stores false and stops the notification service; turning it on again
        // stores true and starts it.
        notification.performClick();
        assertFalse(prefs.getBoolean(PreferenceKeys.NOTIFICATION_KEY, true));
        assertEquals(ShowNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        notification.performClick();
        assertTrue(prefs.getBoolean(PreferenceKeys.NOTIFICATION_KEY, false));
        assertEquals(ShowNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under both reminder ids, so the test can check that switching
        // the reminder off cancels them.
        manager.notify(PreferenceKeys.CLEAN_REMINDER, new Notification());
        manager.notify(PreferenceKeys.BOOSTER_REMINDER, new Notification());
        reminder.performClick();
        assertFalse(prefs.getBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, true));
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(manager).size());
        reminder.performClick();
        assertTrue(prefs.getBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, false));
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** loadSetting: defaults and both services on the first start; a later start restores. */
    @Test
    public void firstStartStoresDefaultsLaterStartRestoresSettings() {
        // With empty preferences this is a first start: defaults are stored, and the notification
        // service and then the reminder service are started in that order.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(prefs.getBoolean(PreferenceKeys.NOTIFICATION_KEY, false));
        assertEquals("0", prefs.getString(PreferenceKeys.LANGUAGE_KEY, null));
        assertTrue(prefs.getBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, false));
        assertEquals(0, prefs.getInt(PreferenceKeys.APP_ADS_KEY, -1));
        assertEquals(0L, prefs.getLong(PreferenceKeys.TIME_BOOST_KEY, -1));
        assertFalse(prefs.getBoolean(PreferenceKeys.CANT_PICK_URI_ROOT_SDCARD_KEY, true));
        assertEquals(0, prefs.getInt(PreferenceKeys.RATE_US_KEY, -1));
        assertEquals(ShowNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Later start: German chosen, reminder off, the rate prompt already answered.
        prefs.edit().putString(PreferenceKeys.LANGUAGE_KEY, "2").putBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, false)
                .putInt(PreferenceKeys.RATE_US_KEY, 3).commit();
        shadowOf(app).clearStartedServices();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the reminder stored as off, only the notification service starts.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        assertEquals(ShowNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("de", later.getResources().getConfiguration().locale.getLanguage());
        assertEquals(3, prefs.getInt(PreferenceKeys.RATE_US_KEY, -1));
    }

    /** Drawer 3, a row tapped: index stored, locale applied, main screen restarted in that language. */
    @Test
    public void languageChosenInDrawerIsStoredAndRestartsMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_item_language).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LanguagePickerDialog);
        // Idling lets the picker's list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dialog.findViewById(R.id.language_recycler_view);
        View row = list.getChildAt(2);
        assertEquals("Deutsch", ((TextView) row.findViewById(R.id.txt_language_name)).getText().toString());
        // The tap goes to the list, not to the row, with the row's centre in list coordinates,
        // since row bounds are relative to the list.
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);

        assertEquals("2", prefs.getString(PreferenceKeys.LANGUAGE_KEY, null));
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        // Picking a language stores its index, applies the locale, finishes this screen and starts
        // MainActivity again.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restarted screen is built from the recorded intent and must show its texts in
        // German.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("de", restarted.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Telefon beschleunigen",
                ((TextView) ((ViewGroup) restarted.findViewById(R.id.layout_booster_phone)).getChildAt(0)).getText().toString());
    }

    /** After a first result the main screen prompts once; rating opens the store. */
    @Test
    public void rateDialogAfterFirstResultAndDrawerRateOpenTheStore() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen is paused and stopped while a result screen reports 1 MB freed, which
        // arms the rate prompt.
        main.pause().stop();
        Robolectric.buildActivity(DoneAdsActivity.class, new Intent(app, DoneAdsActivity.class)
                .putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, 1L << 20)).setup();
        // Coming back to the main screen shows the prompt once and moves the counter from 1 to 2;
        // rating opens the store link and sets it to 3.
        main.restart().resume();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog && dialog.isShowing());
        assertEquals(2, prefs.getInt(PreferenceKeys.RATE_US_KEY, -1));
        dialog.findViewById(R.id.btn_rate_us).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(3, prefs.getInt(PreferenceKeys.RATE_US_KEY, -1));
        assertFalse(dialog.isShowing());

        // Drawer 8 on a device without a store app: the listing opens in the browser.
        String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With this on, Robolectric throws ActivityNotFoundException for any started intent that
        // nothing resolves, so only the web listing registered above can open.
        shadowOf(app).checkActivities(true);
        main.get().findViewById(R.id.navigation_item_rate_us).performClick();
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Drawer 7 sends a mail through a chooser. */
    @Test
    public void feedbackOpensMailChooserWithSubject() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_item_feedback).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("[Cleaner & Booster]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Drawer 9 shows the bundled policy page. */
    @Test
    public void privacyPolicyShowsBundledPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_item_privacy_policy).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        WebView web = policy.findViewById(R.id.policy_web);
        assertEquals("file:///android_asset/PrivacyPolicy.html", shadowOf(web).getLastLoadedUrl());
        // The asset must exist and hold at least one byte, since read() returns -1 only at its
        // end.
        assertTrue(app.getAssets().open("PrivacyPolicy.html").read() != -1);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Robolectric draws no frames; the drawer slides only as it is drawn. */
    private static void drawFrames(android.app.Activity activity) {
        // A 1x1 canvas is enough for the draw passes; 60 steps of 16 ms add up to about 0.96 s of
        // animation.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private Intent shortcutBroadcast() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Returns the first broadcast with the launcher's install-shortcut action, or null
            // when none was sent.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point, 50 ms apart, act as a single tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Recreated (rotation, restore): the restored MainFragment stays the only one. */
    @Test
    public void recreatedMainScreenHoldsOneMainFragment() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After a recreate and an idle main looper, exactly one MainFragment may remain among the
        // support fragments.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (android.support.v4.app.Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            count += fragment instanceof com.soltanor.cleaner.system.Fragment.MainFragment ? 1 : 0;
        }
        assertEquals(1, count);
    }
}
