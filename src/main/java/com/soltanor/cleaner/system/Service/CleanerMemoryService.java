/*
 * Finds running services of non-system apps and estimates their memory, then kills background
 * processes either for every non-whitelisted app or only for apps the caller selected. Clients
 * bind, get the instance through MemoryServiceBinder, register one scan and one clean listener,
 * and call scanRunProcess or cleanAllProcess. Each call runs a fresh AsyncTask that reports start,
 * progress and result to those listeners on the main thread. The scanning and cleaning flags are
 * set when a task starts and cleared in its onPostExecute. A start intent with the CLEAN_AND_EXIT
 * action installs its own listeners, runs a clean at once and stops the service five seconds after
 * the result.
 */
package com.soltanor.cleaner.system.Service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Service for scanning and cleaning memory of running services on the device.
 */
public class CleanerMemoryService extends Service {
    /**
     * True from scanRunProcess until MemoryScanTask.onPostExecute; cleaning below follows the same
     * pattern for MemoryCleanTask.
     */
    private boolean scanning = false;
    private boolean cleaning = false;
    private long memoryFreed = 0;
    Context appContext;
    ActivityManager activityManager = null;
    List<AppInfo> appList = null;
    PackageManager packageManager = null;
    /**
     * Apps chosen by the caller through the clean_app_memory extra. These are read only when
     * cleanAll is false, and then a running process is killed only if its package matches one of
     * them.
     */
    private ArrayList <AppInfo> selectedApps = new ArrayList<AppInfo>();
    /**
     * True means kill-all mode. It defaults to true when the start intent lacks the clean_all_app
     * extra, and becomes false when there is no intent at all.
     */
    private boolean cleanAll = true;
    /**
     * Only one listener of each kind is held, so setting one replaces the previous one; the
     * CLEAN_AND_EXIT path replaces any listener a bound client set.
     */
    private MemoryScanListener scanListener;
    private MemoryCleanListener cleanListener;
    private MemoryServiceBinder binder = new MemoryServiceBinder();

    /**
     * An unknown package gives the "Unkown app" label.
     */
    public static String getAppNameFromPackage(Context context, String packageName) {
        PackageManager pm = context.getApplicationContext().getPackageManager();

        String appName = "Unkown app";
        try {
            appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appName;
    }

    /**
     * Returns the proportional set size of one process in bytes, by asking ActivityManager for the
     * memory info of that single pid.
     */
    public static long getMemoryOfService(Context context, int processId) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        // getTotalPss reports kilobytes, so ×1024 gives bytes: 20,480 kB becomes 20,971,520 bytes.
        // The multiply is done in long, so a PSS above 2,097,151 kB does not overflow.
        return am.getProcessMemoryInfo(new int[] {processId})[0].getTotalPss() * 1024L;
    }

    /**
     * Starts the memory cleaning task.
     */
    public void cleanAllProcess() {
        // Set before the task starts so isCleaning is true while it runs;
        // MemoryCleanTask.onPostExecute clears it on the main thread.
        this.cleaning = true;
        new MemoryCleanTask().execute();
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

    @Override
    public void onCreate() {
        // The managers are fetched once here and reused by MemoryCleanTask; if the lookup throws,
        // activityManager stays null.
        appContext = this.getApplicationContext();
        try{
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            packageManager = this.getApplicationContext().getPackageManager();

        }catch(Exception ex){
        }

    }

    /**
     * Callback method when the service is started.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent throws on getAction. The catch then leaves action null, so nothing runs,
        // and sets selective mode with an empty selection.
        String action = null;
        try {
            action = intent.getAction();
            selectedApps = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_memory");
            cleanAll = intent.getBooleanExtra("clean_all_app", true);
        } catch (NullPointerException e) {
            e.printStackTrace();
            cleanAll = false;
            selectedApps = new ArrayList<AppInfo>();
        }
        // Only this action starts work; any other action, or none, just returns and leaves the
        // service idle.
        if (action != null && action.equals("com.sampleauthor.clean.CLEAN_AND_EXIT")) {
            // The scan listener is an empty placeholder, since this path runs a clean and no scan.
            setOnActionScanListener(new MemoryScanListener() {
                @Override
                public void onScanMemoryCompleted(Context ctx, List<AppInfo> apps) {
                }

                @Override
                public void onScanMemoryStarted(Context ctx) {
                }

                @Override
                public void onScanMemoryUpdated(Context ctx, String progress, String processCount, String cachedsize, String process) {
                }
            });

            // On completion the toast says boosted whatever freedSpace is, including zero or a
            // negative value.
            setOnActionCleanListener(new MemoryCleanListener() {
                @Override
                public void onCleanMemoryCompleted(Context ctx, long freedSpace) {
                    Log.d("CleanerMemoryService", "Cleaned memory in service");
                    Toast.makeText(ctx, ctx.getString(R.string.toast_boosted), Toast.LENGTH_SHORT).show();
                    // The service stops itself 5000 ms after the result, and the BOOSTER_REMINDER
                    // notification is cancelled.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, 5000);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(PreferenceKeys.BOOSTER_REMINDER);
                }

                @Override
                public void onCleanMemoryStarted(Context context) {
                }

                @Override
                public void onCleanMemoryUpdated(Context context, String process, String progress) {
                }
            });
            cleanAllProcess();
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts the memory scanning task.
     */
    public void scanRunProcess() {
        scanning = true;
        new MemoryScanTask().execute();
    }

    public void setOnActionCleanListener(MemoryCleanListener callback) {
        cleanListener = callback;
    }

    public void setOnActionScanListener(MemoryScanListener callback) {
        scanListener = callback;
    }

    /**
     * AsyncTask for cleaning (to reclaim memory space) all memory usage from third-party apps.
     */
    private class MemoryCleanTask extends AsyncTask<Void, String, Long> {
        private int killedCount = 0;
        private WhiteListDatabaseHelper whitelist = new WhiteListDatabaseHelper(CleanerMemoryService.this);
        /**
         * Reduces a process name to its package by taking the part before the first colon, so
         * com.example:remote becomes com.example. Exceptions from the whitelist or the kill calls
         * are caught and logged, so one failing process does not stop the loop in doInBackground.
         */
        private void killPackageProcesses(String processName) {
            try {
                String packageName = processName;
                if (processName.indexOf(":") != -1) {
                    String[] srcNames = processName.split(":");
                    packageName = srcNames[0];
                }
                // Check is this case you need publish selected app
                if (!cleanAll) {
                    // Each selected entry with a matching package kills and reports once, so a
                    // package listed twice in the selection is killed twice and adds two to
                    // killedCount.
                    for (AppInfo appInf : selectedApps) {
                        if (appInf.getPackageName().equals(packageName)) {
                            // Kill packageName
                            try {
                                activityManager.killBackgroundProcesses(packageName);
                                android.os.Process.killProcess(appInf.pid);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            killedCount++;
                            Log.d("CleanerMemoryService", "Process kill: " + processName + " " + appInf.pid);
                            publishProgress(packageName, "" + killedCount);
                        }
                    }
                } else {
                    // Kill all process
                    if (packageName.equals(getPackageName()) || whitelist.isIn(packageName)) {
                        // This app and whitelisted apps are skipped only in kill-all mode. In
                        // selective mode they are killed like any other match.
                        return;
                    }

                    // killBackgroundProcesses acts on the whole package, so a package with several
                    // running processes is killed and counted once per process met in the loop.
                    activityManager.killBackgroundProcesses(packageName);
                    killedCount++;
                    publishProgress(packageName, "" + killedCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The freed amount is the difference in availMem before and after the kills, so it also
         * absorbs memory other apps take or release meanwhile and can be zero or negative.
         * Example: 1,200,000,000 bytes before and 1,350,000,000 after gives 150,000,000.
         */
        @SuppressWarnings("deprecation")
		@Override
        protected Long doInBackground(Void... result) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long oldFreeMemory = memoryInfo.availMem;
            List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                    AndroidProcesses.getRunningAppProcessInfo(getApplicationContext());
            for (ActivityManager.RunningAppProcessInfo process : runningProcesses) {
                try {
                    // A name that is not an installed package, such as com.example:remote, throws
                    // here and reaches killPackageProcesses without the system-app check;
                    // otherwise processes of apps flagged FLAG_SYSTEM are skipped.
                    ApplicationInfo info = packageManager.getApplicationInfo(process.processName, 0);
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        killPackageProcesses(process.processName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    killPackageProcesses(process.processName);
                }
            }
            activityManager.getMemoryInfo(memoryInfo);

            return memoryInfo.availMem - oldFreeMemory;
        }

        @Override
        protected void onPostExecute(Long freedSpace) {
            // The listener runs on the main thread before cleaning is cleared, so isCleaning still
            // reads true inside the callback.
            if (cleanListener != null) {
                cleanListener.onCleanMemoryCompleted(CleanerMemoryService.this, freedSpace);
            }

            cleaning = false;
        }

        @Override
        protected void onPreExecute() {
            if (cleanListener != null) {
                cleanListener.onCleanMemoryStarted(CleanerMemoryService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // progress[0] is the package name and progress[1] the running kill count, as published
            // by killPackageProcesses.
            if (cleanListener != null) {
                cleanListener
                        .onCleanMemoryUpdated(CleanerMemoryService.this, progress[0], progress[1]);
            }
        }
    }

    /**
     * The following inner AsyncTask is for scanning memory usage of the running services
     * of third-party apps.
     */
    private class MemoryScanTask extends AsyncTask<Void, String, List<AppInfo>> {
        private int scannedCount = 0;
        private WhiteListDatabaseHelper whitelist = new WhiteListDatabaseHelper(CleanerMemoryService.this);

        @Override
        protected List<AppInfo> doInBackground(Void... result) {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            SharedPreferences cleanCountPrefs = getApplicationContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
            List<AppInfo> runningAppList = new ArrayList<AppInfo>();
            for (ActivityManager.RunningServiceInfo service:runningServices) {
                // Counted for every service, including skipped ones, so the published position can
                // jump: with 10 services where the second belongs to a system app, the third
                // service is reported as 3 of 10.
                scannedCount++;
                String packageName = service.service.getPackageName();
                try {
                    if ((getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                        continue;
                    }
                    if ((getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                        continue;
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }

                // Skip this app and whitelisted apps
                if (service.process.equals(getApplicationContext().getPackageName())
                        || packageName.equals(getApplicationContext().getPackageName())
                        || whitelist.isIn(packageName)) {
                    continue;
                }

                // AppInfo object to add to the list
                AppInfo app = new AppInfo(packageName, service.pid, service.uid, 1);

                // Check history kill process and set default action
                if (cleanCountPrefs.contains(packageName)) {
                    // Packages killed three or more times before, as recorded under
                    // CLEAN_SETTING_KEY, stay in the list but are advised Keep and left
                    // unselected; a count of 2 changes nothing here.
                    int killCount = cleanCountPrefs.getInt(packageName, 0);
                    if (killCount >= 3) {
                        app.setAdvice("Keep");
                        app.setClean(false);
                    }
                }
                // Any package whose name contains one of these substrings is also marked Keep and
                // left unselected, whatever its kill count.
                if (packageName.contains("facebook")) {
                    app.setAdvice("Keep");
                    app.setClean(false);
                }
                if (packageName.contains("labankey")) {
                    app.setAdvice("Keep");
                    app.setClean(false);
                }

                // Measured for each service's pid before the duplicate check, so a skipped
                // duplicate still costs one memory query.
                long serviceMemory = getMemoryOfService(getApplicationContext(), service.pid);

                // Membership uses AppInfo.equals. When an equal entry already exists, this
                // service's memory is added only if its pid differs from the stored entry's, so
                // two services sharing one process are counted once; a same-pid duplicate is
                // skipped without publishing progress.
                if (!runningAppList.contains(app)) {
                    // Set others information
                    app.setAppName(getAppNameFromPackage(getApplicationContext(), packageName));
                    app.setCleanSize(serviceMemory);
                    runningAppList.add(app);
                } else {
                    //  Already add a process of this app
                    AppInfo added = runningAppList.get(runningAppList.indexOf(app));
                    if (app.pid != added.pid) {
                        added.setCleanSize(added.getCleanSize() + serviceMemory);
                    } else {
                        continue;
                    }
                }
                // The published values are scanned position, total services, this service's memory
                // in bytes cast to int, and the package name.
                publishProgress("" + scannedCount, "" + runningServices.size(), "" + (int) serviceMemory, packageName);
            }
            return runningAppList;
        }

        @Override
        protected void onPostExecute(List<AppInfo> results) {
            // scanning is cleared after the listener runs, so isScanning still reads true inside
            // the callback.
            if (scanListener != null) {
                scanListener.onScanMemoryCompleted(CleanerMemoryService.this, results);
            }

            scanning = false;
        }

        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onScanMemoryStarted(CleanerMemoryService.this);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if (scanListener != null) {
                scanListener.onScanMemoryUpdated(
                        CleanerMemoryService.this, progress[0], progress[1], progress[2], progress[3]);
            }
        }
    }

    /**
     * Class to handle binding of this service.
     */
    public class MemoryServiceBinder extends Binder {
        /**
         * Returns the running instance so a bound client can set listeners and start scans or
         * cleans directly.
         */
        public CleanerMemoryService getService() {
            return CleanerMemoryService.this;
        }
    }

    /**
     * Interface to be implemented by classes that would like to get notified
     * about {@code MemoryScanTask} progress.
     */
    public interface MemoryScanListener {
        public void onScanMemoryStarted(Context ctx);
        public void onScanMemoryCompleted(Context ctx, List<AppInfo> apps);
        public void onScanMemoryUpdated(Context ctx, String currentProgress, String maxProgress, String scannedSize, String packageName);
    }

    /**
     * Interface to be implemented by classes that would like to get notified
     * about {@code MemoryCleanTask} progress.
     */
    public interface MemoryCleanListener {
        public void onCleanMemoryStarted(Context ctx);
        public void onCleanMemoryCompleted(Context ctx, long freedSpace);
        /**
         * cleanedCount is the running number of kills as a decimal string.
         */
        public void onCleanMemoryUpdated(Context ctx, String packageName, String cleanedCount);
    }
}
