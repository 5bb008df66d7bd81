/*
 * Robolectric tests of the memory-boost screen, together with static helpers and shadows that the
 * cooler and advanced boost tests share. A test describes a device with freshDevice, then
 * runningApp and runningService, which feed two static lists and a pid-to-PSS map into
 * ShadowActivityManager. The two shadow classes make the app's process listing and its per-pid
 * memory reads answer from that state. bindable wires a created service instance to bindService,
 * and lastStarted finds the intent a test must then deliver to that service by hand. Because this
 * state is static, each test has to begin with freshDevice, which setUp does here and the other
 * test classes call themselves.
 */
package com.soltanor.cleaner.system.Activity;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.Service.AdvancedBoosterService;
import com.soltanor.cleaner.system.Service.CleanerMemoryService;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Memory boost. The shadows and helpers here also serve the advanced boost and CPU cooler
 * tests, which scan the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChooseScanningBoostActivityTest.ShadowPssActivityManager.class,
        ChooseScanningBoostActivityTest.ShadowAndroidProcesses.class})
public class ChooseScanningBoostActivityTest {
    // Package of the user app that the tests expect to be listed, checked and killed.
    public static final String GAME = "com.example.game";

    /** Robolectric has no getProcessMemoryInfo: each pid gets the PSS (kB) the test gave it. */
    @Implements(ActivityManager.class)
    public static class ShadowPssActivityManager extends ShadowActivityManager {
        /**
         * Static, so the shadow that Robolectric creates and the helpers below share one map;
         * freshDevice clears it.
         */
        static final Map<Integer, Integer> PSS_KB = new HashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Only otherPss is filled in, with the kB given for the pid, or 0 for a pid that
                // was never given a size.
                infos[i].otherPss = PSS_KB.getOrDefault(pids[i], 0);
            }
            return infos;
        }
    }

    /**
     * AndroidProcesses reads the host's /proc; this answers as the library does below API 22,
     * with the processes given to ShadowActivityManager.
     */
    @Implements(AndroidProcesses.class)
    public static class ShadowAndroidProcesses {
        @Implementation
        protected static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessInfo(Context context) {
            // Returns whatever ShadowActivityManager.setProcesses last received, so only apps
            // added with process set to true appear here.
            return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        }
    }

    // These lists grow with each runningApp and runningService call and are handed whole to the
    // shadow every time, so earlier entries stay listed.
    private static final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
    private static final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityManager activityManager() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * An installed app running one service in process pid, which uses pssKb; with process, the
     * process is listed among the running ones too.
     */
    public static void runningApp(String pkg, String label, int flags, int pid, int pssKb, boolean process) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installs the package so the package manager knows its label and flags.
        shadowOf(app().getPackageManager()).installPackage(info);
        // Each app gets one service tied to its pid, in a process named like its package.
        runningService(pkg, pid, pkg, pssKb);
        if (process) {
            processes.add(new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg}));
            // The whole list is set again, so earlier processes stay listed.
            shadowOf(activityManager()).setProcesses(processes);
        }
    }

    public static void runningService(String pkg, int pid, String process, int pssKb) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // A class name built from the pid keeps the services of one package apart, e.g.
        // com.example.game.Worker101 and com.example.game.Worker102.
        service.service = new ComponentName(pkg, pkg + ".Worker" + pid);
        service.pid = pid;
        // process may differ from pkg, as with the boost test's GAME:sync service, a second
        // process of the same app.
        service.process = process;
        services.add(service);
        // PSS is keyed by pid; reusing a pid overwrites its earlier size.
        ShadowPssActivityManager.PSS_KB.put(pid, pssKb);
        shadowOf(activityManager()).setServices(services);
    }

    /** Creates the service and lets bindService connect to it (Robolectric binds nothing itself). */
    public static <T extends Service> ServiceController<T> bindable(Class<T> type) {
        Intent intent = new Intent(app(), type);
        // create() runs onCreate, so onBind can be called at once.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        // A bind with an equal intent (same app context and service class) gets this component and
        // the binder returned by onBind.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), controller.get().onBind(intent));
        // Unbinding then does not call onServiceDisconnected, just as unbindService gives no
        // disconnect callback on a device.
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Returned so that a test can later hand the service its start intent with withIntent and
        // startCommand.
        return controller;
    }

    /** The latest intent that started the service of this type (Robolectric lists binds too). */
    public static Intent lastStarted(Class<?> type) {
        Intent last = null;
        // getAllStartedServices keeps the order of the starts, and the loop keeps overwriting
        // last, so the latest matching start wins.
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /** Name, size and check state of each app row of the list. */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Children without an appName view, such as any header, are skipped.
            if (row.findViewById(R.id.appName) != null) {
                // One entry per app row, e.g. "Game 30.0 MB true".
                rows.add(((TextView) row.findViewById(R.id.appName)).getText() + " "
                        + ((TextView) row.findViewById(R.id.sizeDataClean)).getText() + " "
                        + ((CheckBox) row.findViewById(R.id.checkBoxApp)).isChecked());
            }
        }
        return rows;
    }

    /** A device with 4 GB of RAM, 1 GB free, nothing running; this app may draw overlays. */
    public static void freshDevice() {
        services.clear();
        processes.clear();
        ShadowPssActivityManager.PSS_KB.clear();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GB in bytes, and 1L << 30 on the next line is 1 GB.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(activityManager()).setMemoryInfo(memory);
        // Overlay drawing is allowed for every screen opened after this.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Before
    public void setUp() {
        freshDevice();
    }

    @Test
    public void boostListsRunningUserAppsKillsCheckedOnesAndOpensResult() {
        long start = System.currentTimeMillis();
        // GAME runs in two pids, 20480 kB here and 10240 kB in the :sync process below, so its row
        // sums to 30720 kB, which is shown as 30.0 MB.
        runningApp(GAME, "Game", 0, 101, 20480, true);
        runningService(GAME, 102, GAME + ":sync", 10240);
        // "Keep" and unchecked by its name
        runningApp("com.facebook.katana", "Facebook", 0, 103, 5120, true);
        // left out: a system app, an updated system app, a white-listed app and this app
        runningApp("com.android.phone", "Phone", FLAG_SYSTEM, 104, 4096, true);
        runningApp("com.example.maps", "Maps", FLAG_UPDATED_SYSTEM_APP, 105, 4096, false);
        runningApp("com.example.notes", "Notes", 0, 106, 4096, false);
        new WhiteListDatabaseHelper(app()).insertApp(new WhiteListApp("com.example.notes"));
        // a longer white-listed name that holds the game's does not leave the game out
        new WhiteListDatabaseHelper(app()).insertApp(new WhiteListApp(GAME + ".widget"));
        // A service of the app under test itself, which must not show up in the list.
        runningService(app().getPackageName(), 107, app().getPackageName(), 4096);
        // The controller is kept so its start intent can be delivered after the Not now click.
        ServiceController<CleanerMemoryService> memoryService = bindable(CleanerMemoryService.class);
        bindable(AdvancedBoosterService.class);

        ChooseScanningBoostActivity activity = Robolectric.buildActivity(ChooseScanningBoostActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The scan finishes off the main thread, so the test waits until both rows are laid out.
        Wait.until(() -> rows(list).size() == 2);
        // Game comes first with 30 MB, then Facebook with 5120 kB, which is 5.0 MB; the four other
        // apps are absent.
        assertEquals(Arrays.asList("Game 30.0 MB true", "Facebook 5.0 MB false"), rows(list));

        // Accessibility is off: the bottom sheet's "Not now" runs the normal boost.
        activity.findViewById(R.id.btnClean).performClick();
        // ShadowDialog records the latest dialog, here the bottom sheet that the clean button
        // opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_now).performClick();
        // as the system would, the started service gets its intent before the bind connects
        memoryService.withIntent(lastStarted(CleanerMemoryService.class)).startCommand(0, 1);
        Wait.until(() -> shadowOf(app()).peekNextStartedActivity() != null);

        Intent done = shadowOf(app()).getNextStartedActivity();
        assertEquals(DoneAdsActivity.class.getName(), done.getComponent().getClassName());
        // Freed size is the checked game's 30 MB in bytes, 30 << 20; Facebook's 5 MB is not
        // counted because its row stayed unchecked.
        assertEquals(30L << 20, done.getLongExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, -1));
        // The last package killed is the game.
        assertEquals(GAME, shadowOf(activityManager()).getBackgroundPackage());
        // time-boost in cleanSetting must be stamped at or after the test start.
        long boosted = app().getSharedPreferences("cleanSetting", 0).getLong("time-boost", 0);
        assertTrue(boosted >= start);

        // Within 5 minutes the screen goes straight to the result.
        ChooseScanningBoostActivity again = Robolectric.buildActivity(ChooseScanningBoostActivity.class).create().get();
        // create() alone is enough here, because the screen is already finishing.
        assertTrue(again.isFinishing());
        done = shadowOf(app()).getNextStartedActivity();
        assertEquals(DoneAdsActivity.class.getName(), done.getComponent().getClassName());
        // The result is opened with EXTRA_NOTHING_CLEANED set.
        assertTrue(done.getBooleanExtra(DoneAdsActivity.EXTRA_NOTHING_CLEANED, false));
    }

    @Test
    public void whiteListAddRemovesTheRowAndLaterRowsStillCheckTheirItem() {
        // Sizes of 30, 20 and 10 MB, with the rows expected in the order Game, Maps, Notes.
        runningApp(GAME, "Game", 0, 101, 30720, true);
        runningApp("com.example.maps", "Maps", 0, 102, 20480, true);
        runningApp("com.example.notes", "Notes", 0, 103, 10240, true);
        bindable(CleanerMemoryService.class);
        bindable(AdvancedBoosterService.class);
        ChooseScanningBoostActivity activity = Robolectric.buildActivity(ChooseScanningBoostActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        Wait.until(() -> rows(list).size() == 3);

        // Child 1 is the Game row, the first app row after child 0, which rows() skips.
        list.getChildAt(1).findViewById(R.id.layout_add_to_white_list).performClick();
        Wait.until(() -> rows(list).size() == 2);
        // The white-list entry is saved in the database, not just hidden from the list.
        assertTrue(new WhiteListDatabaseHelper(app()).isIn(GAME));
        // The Notes row moved up one place; its checkbox still unchecks Notes.
        list.getChildAt(2).findViewById(R.id.checkBoxApp).performClick();
        // Waits for the rebind after the click, then compares the row order and check states in
        // full.
        Wait.until(() -> rows(list).contains("Notes 10.0 MB false"));
        // Maps keeps its checked state.
        assertEquals(Arrays.asList("Maps 20.0 MB true", "Notes 10.0 MB false"), rows(list));
    }

    /** After a scan, a second resume and a normal boost, closing the screen releases every connection. */
    @Test
    public void closingAfterBoostUnbindsEveryConnection() {
        runningApp(GAME, "Game", 0, 101, 20480, true);
        ServiceController<CleanerMemoryService> memoryService = bindable(CleanerMemoryService.class);
        bindable(AdvancedBoosterService.class);
        ActivityController<ChooseScanningBoostActivity> screen = Robolectric.buildActivity(ChooseScanningBoostActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recyclerView);
        Wait.until(() -> rows(list).size() == 1);
        // A second resume must not leave behind an extra bind that outlives destroy.
        screen.pause().resume();

        screen.get().findViewById(R.id.btnClean).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_now).performClick();
        // Delivering the start intent by hand lets the boost finish and start the result screen.
        memoryService.withIntent(lastStarted(CleanerMemoryService.class)).startCommand(0, 1);
        Wait.until(() -> shadowOf(app()).peekNextStartedActivity() != null);

        screen.pause().stop().destroy();
        // An empty list means that every ServiceConnection the screen made was unbound.
        assertEquals(Arrays.asList(), shadowOf(app()).getBoundServiceConnections());
    }
}
