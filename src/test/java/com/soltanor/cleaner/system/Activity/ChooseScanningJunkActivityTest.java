/*
 * Robolectric tests of the junk list screen, opened directly with the three groups that a scan
 * passes in intent extras: app caches, empty folders and APK files. setUp mounts external storage,
 * grants write access and binds created instances of the three cleaning services. run then pumps
 * the main looper while forwarding each recorded service start to the matching instance, which is
 * how a clean gets to its end. Rows are addressed by adapter position; each group has a header,
 * and all empty folders share one row under theirs. controller is kept in a field so that tearDown
 * can destroy a screen a test left open, and tests that destroy it themselves set it to null.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Service.AdvancedCacheService;
import com.soltanor.cleaner.system.Service.CleanerApkService;
import com.soltanor.cleaner.system.Service.CleanerCacheService;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.dialog.EmptyFoldersDialog;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChooseScanningJunkActivityTest {
    /**
     * Field initialisers run for each test instance, so this is the Application of the current
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances keyed by class name, so that run can hand each recorded start to the right
     * one.
     */
    private final Map<String, Service> services = new HashMap<>();
    private File root;
    private ActivityController<ChooseScanningJunkActivity> controller;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Storage is mounted and the write grant given before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unbinding then does not call back onServiceDisconnected, as with unbindService on a
        // device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        service(CleanerCacheService.class);
        service(CleanerApkService.class);
        service(AdvancedCacheService.class);
    }

    @After
    public void tearDown() {
        // unregisters the screen from the EventBus, which outlives the test
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Checked caches, APKs and empty folders deleted, the unchecked cache kept, then the result screen with the size freed. */
    @Test
    public void cleanDeletesCheckedJunkThenShowsSizeFreed() throws IOException {
        // The files only need to exist; the cache sizes the screen counts come from the AppInfo
        // entries (200000 and 100000), not from file length.
        File alpha = ScanningJunkActivityTest.write(new File(root, "Android/data/com.alpha/cache/a.tmp"), 10);
        File beta = ScanningJunkActivityTest.write(new File(root, "Android/data/com.beta/cache/b.tmp"), 10);
        File apk = ScanningJunkActivityTest.write(new File(root, "Download/old.apk"), 2048);
        File empty = new File(root, "Empty");
        // Created empty so it can be listed and then removed.
        empty.mkdirs();
        // APK size is read from the file, so the APK group holds 2048 bytes.
        open(new AppInfo[]{cache("com.alpha", 200_000), cache("com.beta", 100_000)}, new File[]{empty}, apk);

        // rows: 0 caches, 1 alpha, 2 beta, 3 folders, 4 folder row, 5 APKs, 6 old.apk
        row(2).findViewById(R.id.checkBoxApp).performClick();
        // Beta's checkbox in row 2 was clicked just above, so alpha, the empty folder and old.apk
        // are what remain checked.
        controller.get().findViewById(R.id.btnClean).performClick();
        // An array lets the lambda keep the intent it finds, because getNextStartedActivity
        // removes it and a second call would miss it.
        Intent[] done = new Intent[1];
        run(() -> (done[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(DoneAdsActivity.class.getName(), done[0].getComponent().getClassName());
        // Freed size is alpha's 200000 plus the APK's 2048 bytes; beta's 100000 is left out and
        // the empty folder adds 0.
        assertEquals(200_000L + 2048, done[0].getLongExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, 0));
        // Progress reached 100%.
        assertEquals("100%", ((TextView) controller.get().findViewById(R.id.percent_cleaning)).getText().toString());
        assertFalse(alpha.exists());
        assertTrue(beta.exists());
        assertFalse(apk.exists());
        assertFalse(empty.exists());
        // the unchecked beta row is still listed: 0 caches, 1 beta, 2 folders, 3 APKs
        assertEquals(4, list.getAdapter().getItemCount());

        // The screen is destroyed here rather than in tearDown so that the bound list can be
        // checked; setting controller to null stops tearDown from destroying it twice.
        controller.pause().stop().destroy();
        controller = null;
        // All three service connections are released.
        assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
    }

    /** The empty-folder row opens the dialog that lists the folders. */
    @Test
    public void emptyFolderRowListsTheFolders() {
        // The folders need not exist, because only their paths go into the list.
        File first = new File(root, "E1");
        open(new AppInfo[]{cache("com.alpha", 200_000)}, new File[]{first, new File(root, "E2")});

        // Row 3 is the single row for both folders, after the caches header, alpha and the folders
        // header.
        row(3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Lets the dialog's list lay out before its children are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog instanceof EmptyFoldersDialog);
        RecyclerView folders = dialog.findViewById(R.id.empty_folders_recycler_view);
        assertEquals(2, folders.getAdapter().getItemCount());
        // The first child shows the first folder's full path.
        assertEquals(first.getAbsolutePath(), ((TextView) folders.getChildAt(0).findViewById(R.id.txt_empty_folder_package)).getText().toString());
    }

    /** After a white-list add the folder and APK rows still check their own item. */
    @Test
    public void whiteListAddStoresPackageAndRowsStillCheckTheirItem() throws IOException {
        // Two APKs of 1024 and 4096 bytes, so the APK group has two rows.
        open(new AppInfo[]{cache("com.alpha", 200_000), cache("com.beta", 100_000)}, new File[]{new File(root, "E")},
                ScanningJunkActivityTest.write(new File(root, "a.apk"), 1024), ScanningJunkActivityTest.write(new File(root, "b.apk"), 4096));

        // White-lists alpha in row 1, and its row leaves the list.
        row(1).findViewById(R.id.layout_add_to_white_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // rows now: 0 caches, 1 beta, 2 folders, 3 folder row, 4 APKs, 5 a.apk, 6 b.apk
        row(6).findViewById(R.id.checkBoxApp).performClick();
        // After alpha's row left, every later row moved up one place, so the clicks on rows 6 and
        // 3 must reach b.apk and the folder row, not the items that held those positions before.
        row(3).findViewById(R.id.checkBoxApp).performClick();
        // every row bound again from the screen's items
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new WhiteListDatabaseHelper(app).isIn("com.alpha"));
        // Seven rows remain of the eight the screen opened with; alpha is gone.
        assertEquals(7, list.getAdapter().getItemCount());
        // The folder row stays unchecked, a.apk checked and b.apk unchecked after the full rebind,
        // so each checkbox changed its own item.
        assertFalse(checked(3));
        assertTrue(checked(5));
        assertFalse(checked(6));
    }

    /** The folder picked for the SD card is kept where FileUtils reads it, with its persisted grant. */
    @Test
    public void sdCardTreeGrantIsStoredForDeletes() {
        // Stats are registered for /storage/sdcard1 before the screen opens; the test then expects
        // a dialog whose OK button starts the tree picker.
        ShadowStatFs.registerStats("/storage/sdcard1", 100, 50, 50);
        open(new AppInfo[]{cache("com.alpha", 200_000)}, new File[0]);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The picker was started for a result, which receiveResult answers below.
        ShadowActivity.IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // A tree URI for the volume's root, where %3A is the encoded colon after the volume id.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
        // The read, write and persistable flags are set, as a system picker returns them, so that
        // the screen can take a persistable write grant.
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

        SharedPreferences prefs = app.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // This flag records that the grant was taken.
        assertTrue(prefs.getBoolean(PreferenceKeys.TAKE_PERSISTABLE_URI_PERMISSION_KEY, false));
        // FileUtils resolves the SD card's root to the tree's root document, made of the volume id
        // plus a colon.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "1234-ABCD:"),
                FileUtils.getDocumentFile(new File("/storage/sdcard1"), true, app).getUri());
        // The grant was persisted for this tree, with write access.
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(app.getContentResolver().getPersistedUriPermissions().get(0).isWritePermission());
    }

    private static AppInfo cache(String name, long size) {
        // Builds a cache entry with the package name in both name arguments, the given size and a
        // last argument of 0.
        return new AppInfo(name, size, name, 0);
    }

    /** Opens the list as the scan leaves it: every row checked. */
    private void open(AppInfo[] caches, File[] folders, File... apks) {
        ArrayList<AppInfo> folderList = new ArrayList<>();
        for (File f : folders) {
            folderList.add(new AppInfo(f.getAbsolutePath()));
        }
        ArrayList<AppInfo> apkList = new ArrayList<>();
        long apkSize = 0;
        for (File f : apks) {
            // The APK size is the real file length, which is also summed into the group total.
            apkList.add(new AppInfo(f.getAbsolutePath(), f.length(), f.getName(), 3));
            apkSize += f.length();
        }
        long cacheSize = 0;
        for (AppInfo c : caches) {
            cacheSize += c.getCleanSize();
        }
        // Each group is passed as checked (true) along with its total size; the folder group's
        // size is 0.
        Intent intent = new Intent(app, ChooseScanningJunkActivity.class)
                .putExtra("clean_app_cache", new AppGroupItem(cacheSize, true, new ArrayList<>(Arrays.asList(caches)), 0))
                .putExtra("clean_empty_folders", new AppGroupItem(0, true, folderList, 2))
                .putExtra("clean_apk_files", new AppGroupItem(apkSize, true, apkList, 3));
        // setup() takes the screen through create, start, resume and visible.
        controller = Robolectric.buildActivity(ChooseScanningJunkActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.recyclerView);
        // Idles so the list lays out its rows before row() reads the view holders.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // The view holder is null for a position not laid out yet, which is why the tests idle
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean checked(int position) {
        return ((CheckBox) row(position).findViewById(R.id.checkBoxApp)).isChecked();
    }

    private void service(Class<? extends Service> type) {
        // setupService creates the service and runs its onCreate.
        Service instance = Robolectric.setupService(type);
        services.put(type.getName(), instance);
        // Binds to this class get the instance's binder; onBind here is called with null.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), instance.onBind(null));
    }

    /**
     * Runs the main looper one task at a time while background tasks go on. Robolectric only
     * records a started service, so each recorded intent (binds are recorded too) goes to the
     * service's onStartCommand before the next task: the system delivers a start before the
     * connection of a bind that follows it.
     */
    private void run(BooleanSupplier done) {
        // The wait fails after 10 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            assertTrue("not reached in 10 s", System.currentTimeMillis() < end);
            // All recorded starts, binds included, are drained before each looper task, so a start
            // reaches its service before the task that connects a later bind.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                services.get(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
            }
            // When no task is due, a short sleep gives background threads time to post their
            // results.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // One task at a time, so that starts recorded by one task reach their services before
            // the next task runs.
            looper.runOneTask();
        }
    }

    /** Resumed twice, the screen binds the powerful-clean service once and releases it when closed. */
    @Test
    public void closingAfterResumesUnbindsTheAdvancedService() {
        // One cache, with no folders or APKs.
        open(new AppInfo[]{cache("com.alpha", 200_000)}, new File[0]);
        // An extra pause and resume before the screen is destroyed.
        controller.pause().resume();

        controller.pause().stop().destroy();
        controller = null;
        assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
    }
}
