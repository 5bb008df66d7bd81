package com.soltanor.cleaner.system.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Service that is responsible for scanning and cleaning all the cache
 * from third-party apps.
 */
public class CleanerCacheService extends Service {
    private boolean scanning = false;
    private boolean cleaning = false;
    private Method packageSizeMethod;          // Method: find size of installed package
    private Method freeStorageMethod;
    private long totalCacheSize = 0;           // Total size of all cache
    private String currentPackage = "";
    private ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>();
    private boolean cleanAll = true;
    private CacheScanListener scanListener;   // Callback listener
    private CacheCleanListener cleanListener; // Callback listener
    private CacheServiceBinder binder = new CacheServiceBinder();

    private static boolean hasPermission(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canCleanExternalCache(final Context context) {
        return hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean canCleanInternalCache(final Context context) {
        return hasPermission(context, android.Manifest.permission.CLEAR_APP_CACHE);

    }

    /**
     * Starts the cache cleaning task.
     */
    public void cleanCache() {
        cleaning = true;
        // The task ignores its parameter, so an empty array is passed only to satisfy the generic
        // varargs signature.
        new CacheCleanTask().execute(new ArrayList[0]);
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Initialize the service.
     */

    @Override
    public void onCreate() {
        try {
            // Looked up by reflection on the runtime PackageManager class. If either lookup fails,
            // that field stays null.
            packageSizeMethod = getPackageManager().getClass().getMethod("getPackageSizeInfo",
                    String.class, IPackageStatsObserver.class);
            freeStorageMethod = getPackageManager().getClass().getMethod("freeStorageAndNotify",
                    long.class, IPackageDataObserver.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback when service is started.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // With a null intent this lookup throws NullPointerException, which is caught to leave an
        // empty selection. cleanAll then becomes false and the null action ends the call.
        try {
            selectedApps = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_cache");
        } catch (NullPointerException e) {
            e.printStackTrace();
            selectedApps = new ArrayList<AppInfo>();
        }

        cleanAll = (intent != null) && intent.getBooleanExtra("clean_all_app_cache", true);

        if (action == null) {
            return START_NOT_STICKY;
        } else if (action.equals("com.sampleauthor.clean.CLEAN_AND_EXIT")) {
            // Only external-storage write permission is required to start. Internal cache clearing
            // is checked separately inside the task.
            if (!canCleanExternalCache(this)) {
                Log.e("CleanerCacheService", "Could not clean the cache: Insufficient permissions");
                return START_NOT_STICKY;
            }

            setOnActionScanListener(new CacheScanListener() {
                @Override
                public void onScanCacheCompleted(Context ctx, List<AppInfo> apps) {
                }

                @Override
                public void onScanCacheProgressUpdated(Context ctx, String scanned, String total, String cacheSize, String packageName) {
                }

                @Override
                public void onScanCacheStarted(Context ctx) {
                }
            });

            setOnActionCleanListener(new CacheCleanListener() {
                @Override
                public void onCleanCacheCompleted(Context ctx, boolean succeeded) {
                    if (succeeded) {
                        Log.d("CleanerCacheService", "Cache cleaned");
                    } else {
                        Log.e("CleanerCacheService", "Could not clean the cache");
                    }

                    Toast.makeText(ctx, ctx.getString(succeeded ? R.string.toast_cleaned : R.string.toast_could_not_boosted), Toast.LENGTH_SHORT).show();
                    // The service stops itself 5000 ms after the result, and the CLEAN_REMINDER
                    // notification is cancelled.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, 5000);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(PreferenceKeys.CLEAN_REMINDER);
                }

                @Override
                public void onCleanCacheProgressUpdated(Context context, String packageName, String progress) {
                }

                @Override
                public void onCleanCacheStarted(Context context) {
                }
            });

            cleanCache();
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts the cache scanning task.
     */
    public void scanCache() {
        scanning = true;
        new CacheScanTask().execute();
    }

    public void setOnActionCleanListener(CacheCleanListener callback) {
        cleanListener = callback;
    }

    public void setOnActionScanListener(CacheScanListener callback) {
        scanListener = callback;
    }

    /**
     *  AsyncTask for cleaning (to reclaim memory space) all the cache from third-party apps.
     */
    private class CacheCleanTask extends AsyncTask<ArrayList<AppInfo>, String, Boolean> {
        int progress = 0;

        private boolean isExternalStorageMounted() {
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * Recursively deletes the cache files of the selected apps.
         *
         * @param target file or directory to clean
         * @param root   whether target is a cache root directory
         * @return false if external storage is not mounted
         */
        private boolean deleteFiles(File target, boolean root) {
            // Checked on every recursive call, so an unmount partway through stops the walk and
            // makes the whole clean return false.
            if (!isExternalStorageMounted()) {
                return false;
            } if (target == null) {
                // A null or missing target, or a cache root that is not a directory, counts as
                // done without deleting anything.
                return true;
            } if (!target.exists() || (root && !target.isDirectory())) {
                return true;
            }

            // Children go first because File.delete removes a directory only when it is empty.
            if (target.isDirectory()) {
                File[] files = target.listFiles();
                if (files != null) {
                    for (File element : files) {
                        if (!deleteFiles(element, false)) {
                            return false;
                        }
                    }
                }
            }

            // Check this is selected app
            if (!cleanAll) {
                // Files are deleted only in selective mode. With cleanAll the walk visits files
                // but deletes nothing, leaving removal to the free-storage call. A match is a path
                // under Android/data/<selected package>/, so "com.a" does not match files under
                // "com.ab". Progress is bumped once per matching package.
                for (AppInfo info : selectedApps) {
                    if (target.getAbsolutePath().contains("/Android/data/" + info.getPackageName() + "/")) {
                        Log.d("CleanerCacheService", "Delete cache external " + info.getPackageName());
                        progress++;
                        publishProgress(info.getPackageName(), "" + progress);
                        target.delete();
                    }
                }
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(ArrayList<AppInfo>... none) {
            // Released only by the free-storage observer callback, or at once when CLEAR_APP_CACHE
            // is not granted or the call fails. The await below returns only after one of these.
            // A selective clean makes no free-storage call, so its latch starts at zero.
            final CountDownLatch latch = new CountDownLatch(cleanAll ? 1 : 0);
            final StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            try {
                if (cleanAll) {
                    Log.d("CleanerCacheService", "CLean all the cache");
                    if (canCleanInternalCache(CleanerCacheService.this)) {
                        try {
                            Log.d("CleanerCacheService", "invoke method free storage cache");
                            // The size requested is the whole data partition, block count times
                            // block size, so the system trims as much cache as it can. The long
                            // cast on the first operand keeps the product from overflowing int:
                            // 3,000,000 blocks × 4096 bytes = 12,288,000,000 bytes.
                            freeStorageMethod.invoke(getPackageManager(), (long) stat.getBlockCount()
                                    * stat.getBlockSize(), new IPackageDataObserver.Stub() {
                                @Override
                                public void onRemoveCompleted(String packageName, boolean succeeded) {
                                    latch.countDown();
                                }
                            });
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            latch.countDown();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            latch.countDown();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            latch.countDown();
                        } catch (NullPointerException e) {
                            // freeStorageMethod is null when its lookup in onCreate failed.
                            e.printStackTrace();
                            latch.countDown();
                        }
                    } else {
                        latch.countDown();
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (isExternalStorageMounted()) {
                        File externalDataDirectory = new File(Environment
                                .getExternalStorageDirectory().getAbsolutePath() + "/Android/data");
                        String cacheTargetPattern = externalDataDirectory.getAbsolutePath()
                                + "/%s/cache";
                        if (externalDataDirectory.isDirectory()) {
                            File[] fileList = externalDataDirectory.listFiles();
                            if (fileList != null) {

                                for (File file : fileList) {
                                    // Builds <external storage>/Android/data/<entry>/cache for
                                    // each entry. Entries without a cache directory are passed
                                    // over by deleteFiles.
                                    File cacheDirectory = new File(String.format(
                                            cacheTargetPattern, file.getName()));
                                    if (!deleteFiles(cacheDirectory, true)) {
                                        Log.e("CleanerCacheService", "External storage suddenly becomes unavailable");
                                        return false;
                                    }
                                }
                            }
                            // Returning here skips the await below, so once the external data
                            // directory has been walked the result does not wait for the
                            // free-storage callback.
                            return true;
                        } else {
                            Log.e("CleanerCacheService", "External data directory is not a directory!");
                        }
                    } else {
                        Log.d("CleanerCacheService", "External storage is unavailable");
                    }
                }
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean cleaned) {
            // totalCacheSize is reset only on success, so a failed clean keeps the last scanned
            // total.
            if (cleaned) {
                // If cache was successfully cleaned, update the value to reflect it.
                totalCacheSize = 0;
            }

            if (cleanListener != null) {
                cleanListener.onCleanCacheCompleted(CleanerCacheService.this, cleaned);
            }
            cleaning = false;
        }

        @Override
        protected void onPreExecute() {
            if (cleanListener != null) {
                cleanListener.onCleanCacheStarted(CleanerCacheService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Per-file progress is reported only in selective mode, the only mode that deletes
            // files here.
            if (cleanListener != null && !cleanAll) {
                cleanListener
                        .onCleanCacheProgressUpdated(CleanerCacheService.this, progress[0], progress[1]);
            }
        }
    }

    /**
     * AsyncTask for scanning all the cache from third-party apps.
     */
    private class CacheScanTask extends AsyncTask<Void, String, List<AppInfo>> {
        private int scannedCount = 0;
        private WhiteListDatabaseHelper whitelist = new WhiteListDatabaseHelper(CleanerCacheService.this);

        /**
         * Computes the cache size of a package and adds the package to the list
         * if it has enough cache and is not whitelisted.
         *
         * @param packageStats
         *            Information retrieved about an application package.
         */
        private long accumulateCacheSize(List<AppInfo> apps, PackageStats packageStats, boolean succeeded) {
            long cacheSize = 0;
            // Below API 23 the internal cache size is counted as well as the external one. From
            // API 23 only the external size is taken, with the internal size as fallback when the
            // external one is zero. Example: on API 22, 60,000 internal + 50,000 external =
            // 110,000 bytes, which passes the threshold below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cacheSize += packageStats.cacheSize;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                cacheSize += packageStats.externalCacheSize;
                if (cacheSize == 0) {
                    cacheSize += packageStats.cacheSize;
                }
            }

            // Only packages over 100,000 bytes with a successful stats call count. This app and
            // whitelisted packages return 0, so they add nothing to the total. A package whose
            // label lookup fails is left out of the list, but its size is still returned and
            // added.
            if (cacheSize > 100000 && succeeded) {
                if (packageStats.packageName.equals(getPackageName())) {
                    return 0;
                } else if (whitelist.isIn(packageStats.packageName)) {
                    return 0;
                } else {
                    try {
                        PackageManager packageManager = getPackageManager();
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo
                                (packageStats.packageName, PackageManager.GET_META_DATA);
                        apps.add(new AppInfo(packageStats.packageName, cacheSize,
                                packageManager.getApplicationLabel(applicationInfo).toString(), 0));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return cacheSize;
            } else {
                return 0;
            }
        }

        /**
         * Cache scanning task.  Scans all installed packages and determines cache size for each package.
         * Publishes the current progress.
         */

        @Override
        protected List<AppInfo> doInBackground(Void... none) {
            totalCacheSize = 0;
            final List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

            // Sends an initial update with zero scanned before any stats arrive, so listeners get
            // the package total at once.
            publishProgress("0", "" + packages.size(), "" + (int) totalCacheSize, currentPackage);

            Log.d("CleanerCacheService", "package size: " + packages.size());

            // One count per installed package. Each stats callback, or a failed size query,
            // releases one, so the await waits for every package to report.
            final CountDownLatch latch = new CountDownLatch(packages.size());

            final List<AppInfo> apps = new ArrayList<AppInfo>();

            try {
                for (final PackageInfo packageInfo : packages) {
                    try {
                        packageSizeMethod.invoke(getPackageManager(), packageInfo.packageName, new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(PackageStats packageStats,
                                                            boolean succeeded) {
                                // Stats callbacks arrive on binder threads, so the list, the
                                // running total and scannedCount are all updated under one lock.
                                synchronized (apps) {
                                    totalCacheSize += accumulateCacheSize(apps, packageStats, succeeded);
                                    // Progress is scanned count, package total, total cache size
                                    // and package name, all as strings.
                                    publishProgress("" + ++scannedCount, "" + packages.size(), "" + totalCacheSize, packageStats.packageName);
                                }
                                // Wait for task completion before finishing this method.
                                synchronized (latch) {
                                    latch.countDown();
                                }
                            }
                        });
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        latch.countDown();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        latch.countDown();
                    } catch (NullPointerException e) {
                        // packageSizeMethod is null when its lookup in onCreate failed.
                        e.printStackTrace();
                        latch.countDown();
                    }
                }
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Returns a copy of the list filled by the callbacks.
            return new ArrayList<AppInfo>(apps);
        }
        @Override
        protected void onPostExecute(List<AppInfo> apps) {
            if (scanListener != null) {
                scanListener.onScanCacheCompleted(CleanerCacheService.this, apps);
            }
            scanning = false;
        }

        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onScanCacheStarted(CleanerCacheService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (scanListener != null) {
                scanListener.onScanCacheProgressUpdated(
                        CleanerCacheService.this, progress[0], progress[1], progress[2], progress[3]);
            }
        }
    }

    /**
     * Binder that gives clients access to this service.
     */
    public class CacheServiceBinder extends Binder {
        public CleanerCacheService getService() {
            return CleanerCacheService.this;
        }
    }

    /**
     * Interface to be implemented by classes that would like to get notified
     * about {@code CacheScanTask} progress.
     */
    public interface CacheScanListener {
        public void onScanCacheStarted(Context ctx);
        public void onScanCacheCompleted(Context ctx, List<AppInfo> apps);
        /**
         * Arguments arrive positionally as scanned count, total, cache size and package name,
         * whatever an implementer names them.
         */
        public void onScanCacheProgressUpdated(Context ctx, String scanned, String total, String cacheSize, String packageName);
    }

    /**
     * Interface to be implemented by classes that would like to get notified
     * about {@code CacheCleanTask} progress.
     */
    public interface CacheCleanListener {
        public void onCleanCacheStarted(Context ctx);
        public void onCleanCacheCompleted(Context ctx, boolean succeeded);
        /**
         * The task passes the package name first and the running deletion count second.
         */
        public void onCleanCacheProgressUpdated(Context ctx, String packageName, String progress);
    }
}
