/*
 * Tests the cache scanner and the selective cache cleaner of CleanerCacheService. scan() sets up
 * the service, keeps the latest progress size and the completed app list in fields, calls
 * scanCache and waits for completion. clean() starts the service with the chosen packages and
 * clean_all_app_cache set to false, attaches a clean listener, calls cleanCache and waits the same
 * way. The cases are a total cache above 2 GB, a size query that throws, unmounted external
 * storage, and a package whose name starts with a selected one.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.os.Environment;

import com.soltanor.cleaner.system.Activity.DuplicateFileActivityTest;
import com.soltanor.cleaner.system.Activity.ScanningJunkActivityTest;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanerCacheServiceTest {
    /** The size query throws, as the platform's does for apps that target API 26 or later. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowRefusedSizes extends ShadowApplicationPackageManager {
        @Implementation
        protected void getPackageSizeInfoAsUser(String name, int user, IPackageStatsObserver observer) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Collects whatever the completion callbacks pass: the app list for a scan and the success
     * flag for a clean. Both helpers wait until it is non-empty.
     */
    private final List<Object> done = new ArrayList<>();
    /**
     * Overwritten on every progress callback, so once the scan completes it holds the last
     * reported total.
     */
    private String reportedSize;

    @Test
    public void scanReportsTotalCacheAbove2GB() {
        ScanningJunkActivityTest.addPackage("com.big1", 1_500_000_000L);
        ScanningJunkActivityTest.addPackage("com.big2", 1_500_000_000L);
        // 1,500,000,000 × 2 = 3,000,000,000, which is above Integer.MAX_VALUE (2,147,483,647). The
        // total must therefore be carried without int overflow to print as "3000000000".
        assertEquals(2, scan().size());
        assertEquals("3000000000", reportedSize);
    }

    @Test
    @Config(shadows = ShadowRefusedSizes.class)
    public void scanEndsWhenTheSizeQueryThrows() {
        ScanningJunkActivityTest.addPackage("com.big", 200_000);
        // Even though the size query throws, the scan still completes and reports an empty list.
        assertTrue(scan().isEmpty());
    }

    @Test
    public void selectiveCleanEndsWhenExternalStorageIsUnmounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        clean("com.alpha");
        // Exactly one completion callback must arrive, whatever its success flag.
        assertEquals(1, done.size());
    }

    @Test
    public void selectiveCleanKeepsCacheOfAPackageNamedWithTheSelectedPrefix() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File selected = DuplicateFileActivityTest.write("Android/data/com.a/cache/a.tmp", "a");
        File other = DuplicateFileActivityTest.write("Android/data/com.ab/cache/b.tmp", "b");
        // Only "com.a" is selected. The cache of "com.ab" shares that prefix but belongs to
        // another package, so it must survive.
        clean("com.a");
        assertFalse(selected.exists());
        assertTrue(other.exists());
    }

    private List<AppInfo> scan() {
        CleanerCacheService service = Robolectric.setupService(CleanerCacheService.class);
        service.setOnActionScanListener(new CleanerCacheService.CacheScanListener() {
            public void onScanCacheStarted(Context ctx) {
            }

            public void onScanCacheCompleted(Context ctx, List<AppInfo> apps) {
                done.add(apps);
            }

            public void onScanCacheProgressUpdated(Context ctx, String scanned, String total, String cacheSize, String packageName) {
                reportedSize = cacheSize;
            }
        });
        service.scanCache();
        Wait.until(() -> !done.isEmpty());
        // The cast is unchecked because done holds Object; in a scan the first entry is the app
        // list.
        return (List<AppInfo>) done.get(0);
    }

    /** A selective clean (not every scanned cache chosen) of the given packages. */
    private void clean(String... packages) {
        CleanerCacheService service = Robolectric.setupService(CleanerCacheService.class);
        ArrayList<AppInfo> selected = new ArrayList<>();
        for (String name : packages) {
            selected.add(new AppInfo(name, 200_000, name, 0));
        }
        // The selection and the selective flag arrive through the start intent before the listener
        // is attached and cleanCache is called.
        service.onStartCommand(new Intent().putExtra("clean_app_cache", selected).putExtra("clean_all_app_cache", false), 0, 1);
        service.setOnActionCleanListener(new CleanerCacheService.CacheCleanListener() {
            public void onCleanCacheStarted(Context ctx) {
            }

            public void onCleanCacheCompleted(Context ctx, boolean succeeded) {
                done.add(succeeded);
            }

            public void onCleanCacheProgressUpdated(Context ctx, String packageName, String progress) {
            }
        });
        service.cleanCache();
        Wait.until(() -> !done.isEmpty());
    }
}
