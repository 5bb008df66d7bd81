package com.soltanor.cleaner.system.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.scan.FileScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that scans for apk files and empty folders and deletes them on AsyncTasks.
 * Listener callbacks, other than the background work, run on the main thread.
 */
public class CleanerApkService extends Service {
    public interface ScanActionListener{
        public void onScanApkCompleted(Context context, List<AppInfo> apks, ArrayList<AppInfo> emptyFolders);
        public void onScanApkStarted(Context context);
        public void onScanApkProgressUpdated(Context context, String progress, String total, String size, String path);
    }

    public interface CleanActionListener{
        public void onCleanApkCompleted(Context context, boolean isSuccessful);
        public void onCleanApkStarted(Context context);
        public void onCleanApkProgressUpdated(Context context, String path, String progress, String type);
    }

    // The apk files and empty folders to clean
    private ArrayList<AppInfo> apkFiles, emptyFolders;
    // The flag to trigger scan or clean
    private boolean scanning = false, cleaning = false;
    // The flag to store the scanned size
    private long scannedSize = 0L;
    // The current path to show on screen
    private String scanPath = "";

    private ScanActionListener scanListener;
    private CleanActionListener cleanListener;

    // The bind service to communicate between activity and service
    public class LocalBinder extends Binder {
        public CleanerApkService getService() {
            return CleanerApkService.this;
        }
    }

    /**
     * Deletes the lists delivered by the last onStartCommand. If apkFiles is null, the
     * NullPointerException is caught in the task and the result is false.
     */
    public void cleanApk(){
        cleaning = true;
        new ApkCleanTask().execute();
    }

    public boolean isCleaning() {
        return cleaning;
    }

    public boolean isScanning() {
        return scanning;
    }

    private LocalBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        try {
            // A null intent throws here and leaves an empty list. A missing extra leaves the field
            // null instead.
            apkFiles = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_apk_files");
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            apkFiles = new ArrayList<>();
        }
        try {
            emptyFolders = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_empty_folders");
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            emptyFolders = new ArrayList<>();
        }
        // Not recreated after the process is killed, so the lists arrive only through an explicit
        // start.
        return START_NOT_STICKY;
    }

    public void scanApk(){
        scanning = true;
        new ApkScanTask().execute();
    }

    public void setOnCleanActionListener(CleanActionListener listener){
        this.cleanListener = listener;
    }

    public void setOnScanActionListener(ScanActionListener listener){
        this.scanListener = listener;
    }

    // The async class to scan apk files and empty folders in system
    private class ApkScanTask extends AsyncTask<Void, String, List<AppInfo>> {
        private ArrayList<AppInfo> emptyFolderItems = new ArrayList<>();
        private int progressCount = 0;

        @Override
        protected List<AppInfo> doInBackground(Void... voids) {
            // Scan all apk and empty folder in system
            scannedSize = 0L;
            List<AppInfo> items = new ArrayList<>();
            try {
                // Scan all apk
                FileScanner scanner = new FileScanner(getApplicationContext());
                ArrayList<File> apks = scanner.getResult();
                ArrayList<File> folders = scanner.getEmptyFolder();
                // Set default status for the progress view
                publishProgress("0", apks.size() + "", (int) scannedSize + "", scanPath);
                // Collect empty folder
                for (File f : folders) {
                    emptyFolderItems.add(new AppInfo(f.getAbsolutePath()));
                }
                // Add found apk to the item list
                for (File file : apks) {
                    scannedSize += file.length();
                    // The size is cast to int, so a file larger than Integer.MAX_VALUE bytes
                    // reports a wrapped value.
                    publishProgress(++progressCount + "", "" + apks.size(), (int) file.length() + "", file.getAbsolutePath());
                    String name = FileUtils.getApkAppName(getApplicationContext(), file.getAbsolutePath());
                    // The file path is stored in the package-name field. The clean task reads it
                    // back as a path, with 3 as the apk view type.
                    AppInfo item = new AppInfo(file.getAbsolutePath(), file.length(), name, 3);
                    item.setAdvice("Optional");
                    items.add(item);
                }
                return new ArrayList<>(items);
            } catch (NullPointerException e1) {
                // On a NullPointerException the items collected so far are returned, so the result
                // can be partial.
                return new ArrayList<>(items);
            }
        }

        @Override
        protected void onPostExecute(List<AppInfo> items) {
            if(scanListener != null)
                scanListener.onScanApkCompleted(CleanerApkService.this, items, emptyFolderItems);
            // Cleared after the listener runs, so isScanning() is still true inside
            // onScanApkCompleted.
            scanning = false;
        }

        @Override
        protected void onPreExecute() {
            if(scanListener != null)
                scanListener.onScanApkStarted(CleanerApkService.this);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Values index
            // 0: Progress value     // 1: Max progress value         // 2: Scanned file size         // 3: Scanned file path
            if(scanListener != null)
                scanListener.onScanApkProgressUpdated(CleanerApkService.this, values[0], values[1], values[2], values[3]);
        }
    }

    // The clean apk task, asynctask to clean apks and empty folders
    private class ApkCleanTask extends AsyncTask<Void, String, Boolean> {
        int deletedCount = 0;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                for (AppInfo item : apkFiles) {
                    // For these items getPackageName() holds a file path. Only successful
                    // deletions are counted and reported: view type "3" for apks, "2" for empty
                    // folders.
                    if (FileUtils.deleteFile(new File(item.getPackageName()), getApplicationContext())) {
                        publishProgress(item.getPackageName(), ++deletedCount + "", "3");
                    }
                }
                if (emptyFolders != null) {
                    for (AppInfo item : emptyFolders) {
                        if (FileUtils.deleteFile(new File(item.getPackageName()), getApplicationContext())) {
                            publishProgress(item.getPackageName(), ++deletedCount + "", "2");
                        }
                    }
                }
            } catch (NullPointerException e1) {
                e1.printStackTrace();
                return false;
            }
            // True even when some deletions failed; false only when an exception stopped the loop.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            if(cleanListener != null)
                cleanListener.onCleanApkCompleted(CleanerApkService.this, succeeded);
            // Cleared after the listener runs, so isCleaning() is still true inside
            // onCleanApkCompleted.
            cleaning = false;
        }

        @Override
        protected void onPreExecute() {
            if(cleanListener != null)
                cleanListener.onCleanApkStarted(CleanerApkService.this);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Values index
            // 0 : Path of the deleted item
            // 1 : The number of deleted items so far
            // 2 : The adapter viewtype
            if(cleanListener != null)
                cleanListener.onCleanApkProgressUpdated(CleanerApkService.this, values[0], values[1], values[2]);
        }
    }
}
