/*
 * Tests the junk scan screen end to end. The first test registers fake packages with external
 * cache sizes, white-lists one of them, and writes an APK, an mp3 and an empty folder on the
 * shadow external storage. It binds the cache and APK services to their real binders, so the
 * activity's bindService calls reach them. When the scan completes, the activity starts
 * ChooseScanningJunkActivity with three AppGroupItem extras, which the test reads back as lists of
 * package names or paths. A second test checks that destroying the screen after a scan leaves no
 * service connection bound.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.Service.CleanerApkService;
import com.soltanor.cleaner.system.Service.CleanerCacheService;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanningJunkActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Caches over 100 000 bytes not white-listed, APKs and empty folders found, then the list opens. */
    @Test
    public void scanFindsCachesApksAndEmptyFoldersThenOpensTheList() throws IOException {
        // com.big passes the threshold. com.small, at exactly 100 000, is not over it, and
        // com.white is larger but white-listed, so both must be left out.
        addPackage("com.big", 200_000);
        addPackage("com.small", 100_000);
        addPackage("com.white", 300_000);
        new WhiteListDatabaseHelper(app).insertApp(new WhiteListApp("com.white"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        File apk = write(new File(root, "Download/old.apk"), 2048);
        // The mp3 is neither an APK nor empty, and it keeps Music from counting as an empty
        // folder.
        write(new File(root, "Music/song.mp3"), 10);
        File empty = new File(root, "Empty");
        empty.mkdirs();
        // onBind(null) returns the service's binder, and bind makes the app's bindService for that
        // service's intent deliver this binder.
        bind(CleanerCacheService.class, Robolectric.setupService(CleanerCacheService.class).onBind(null));
        bind(CleanerApkService.class, Robolectric.setupService(CleanerApkService.class).onBind(null));

        ScanningJunkActivity activity = Robolectric.buildActivity(ScanningJunkActivity.class).setup().get();
        // A one-slot array, because the lambda can capture only effectively final locals.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is kept on the first
        // non-null result.
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(ChooseScanningJunkActivity.class.getName(), next[0].getComponent().getClassName());
        AppGroupItem caches = (AppGroupItem) next[0].getSerializableExtra("clean_app_cache");
        assertEquals(List.of("com.big"), paths(caches));
        // The group's size counts only com.big's 200 000 bytes.
        assertEquals(200_000, caches.getCleanKindSize());
        // For file groups, getPackageName holds the file's absolute path.
        assertEquals(List.of(apk.getAbsolutePath()), paths((AppGroupItem) next[0].getSerializableExtra("clean_apk_files")));
        assertEquals(List.of(empty.getAbsolutePath()), paths((AppGroupItem) next[0].getSerializableExtra("clean_empty_folders")));
        // 200 000 + 2048 bytes shown as 198 KB
        assertEquals("198", ((TextView) activity.findViewById(R.id.sizeScanning)).getText().toString());
        assertEquals("KB", ((TextView) activity.findViewById(R.id.txt_unit_scanning)).getText().toString());
    }

    /**
     * Marks the package installed and attaches stats whose external cache size is the figure the
     * scan reads.
     */
    public static void addPackage(String name, long externalCache) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(name);
        stats.externalCacheSize = externalCache;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        // Registers the binder for the intent naming the service class, together with its
        // component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /**
     * Creates the parent folders, then writes size zero bytes, replacing any earlier file.
     */
    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /**
     * Keeps the group's order. For file groups the names are paths.
     */
    private static List<String> paths(AppGroupItem group) {
        List<String> names = new ArrayList<>();
        for (AppInfo info : group.getAppScans()) {
            names.add(info.getPackageName());
        }
        return names;
    }

    /** Both scan connections are released when the screen closes after a completed scan. */
    @Test
    public void closingAfterTheScanUnbindsBothServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(CleanerCacheService.class, Robolectric.setupService(CleanerCacheService.class).onBind(null));
        bind(CleanerApkService.class, Robolectric.setupService(CleanerApkService.class).onBind(null));
        ActivityController<ScanningJunkActivity> screen = Robolectric.buildActivity(ScanningJunkActivity.class).setup();
        // A started activity marks the end of the scan, since the list is opened only after it.
        Wait.until(() -> shadowOf(app).getNextStartedActivity() != null);

        screen.pause().stop().destroy();
        // An empty list means neither the cache nor the APK connection is still bound.
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
    }
}
