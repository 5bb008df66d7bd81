/*
 * A bound service that finds duplicate files on primary external storage and the first external SD
 * card, and deletes a list of files handed to it by a start intent, each job on its own AsyncTask.
 * In-process clients bind through LocalBinder, register a ScanListener or CleanListener, and then
 * call startScan or startDelete. A scan groups file paths by ScanUtils.getHash, keeps hashes seen
 * more than once, and splits those groups by file extension. Only extension subgroups with two or
 * more files are reported. A delete reads selectedFiles, which only onStartCommand sets, so the
 * service must be started with its extra before startDelete is called.
 */
package com.soltanor.cleaner.system.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.AppScanGroup;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.scan.ScanUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class DuplicateFileService extends Service {

    /**
     * Tag for every Log call in this service.
     */
    private String logTag = "DuplicateFileService";
    /**
     * Each setter replaces the previous listener; while a listener is null its task callbacks are
     * skipped.
     */
    private CleanListener cleanListener;
    private ScanListener scanListener;
    // Binder given to clients
    private LocalBinder binder = new LocalBinder();
    /**
     * Set in onStartCommand and read by DeleteTask; it is null until the service has been started,
     * and null if the intent carries no such extra.
     */
    private ArrayList<AppInfo> selectedFiles;

    /**
     * Set in startScan and cleared in ScanTask.onPostExecute, both on the main thread. The
     * cleaning flag below works the same way with startDelete and DeleteTask.
     */
    private boolean isScanningFlag = false;

    HashMap<String, ArrayList<String>> duplicates;

    private boolean isCleaningFlag = false;

    /**
     * Returned from onBind so a client in the same process can reach this instance through
     * getService and call its methods directly.
     */
    public class LocalBinder extends Binder {
        public DuplicateFileService getService() {
            return  DuplicateFileService.this;
        }
    }

    /**
     * Fills inventory as a map from content hash to absolute paths, recursing into each directory
     * that ScanUtils.getDuplicates returns, one single-element array at a time. For example,
     * /a.jpg and /b.jpg with hash h become {h: [/a.jpg, /b.jpg]}. The caller owns the map and
     * passes the same one through every level of recursion.
     */
    public void findDuplicate(HashMap<String, ArrayList<String>> inventory, File[] files) {

        // This local list hides the field of the same name and lives only for this call.
        ArrayList<File> duplicates= ScanUtils.getDuplicates(files);
        for (File file: duplicates) {
            if (file.isDirectory()) {
                findDuplicate(inventory, new File[]{file});
            } else {
                String key = ScanUtils.getHash(file);
                ArrayList<String> value = inventory.get(key);

                // The first file with a given hash creates that hash's list. Later files with the
                // same hash are appended to it.
                if (value == null) {
                    value = new ArrayList<>();
                    inventory.put(key, value);
                }

                value.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Lets bound clients check whether a delete or scan task is still running before they start
     * another one.
     */
    public boolean isCleaning() {
        return isCleaningFlag;
    }

    public boolean isScanning() {
        return isScanningFlag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "on destroy");
        super.onDestroy();
    }

    /**
     * Returns START_NOT_STICKY, so the system does not recreate the service after killing it. A
     * null intent throws a NullPointerException here, which is caught and replaced by an empty
     * list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "start service");
        try {
            selectedFiles = (ArrayList<AppInfo>) intent.getSerializableExtra("clean_app_duplicates");
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            selectedFiles = new ArrayList<AppInfo>();
        }

        return START_NOT_STICKY;
    }

    /**
     * Callbacks arrive on the main thread from the task's onPreExecute, onProgressUpdate and
     * onPostExecute methods.
     */
    public void setOnCleanActionListener(CleanListener listener) {
        cleanListener = listener;
    }

    public void setOnScanActionListener(ScanListener listener) {
        scanListener = listener;
    }

    /**
     * The flag is set before execute, so isCleaning is already true when this returns.
     * AsyncTask.execute has to be called from the main thread.
     */
    public void startDelete() {
        isCleaningFlag = true;
        new DeleteTask().execute();
    }

    /**
     * The duplicates field is replaced on each scan. The scan itself fills a map local to
     * DuplicateFinder.
     */
    public void startScan() {
        duplicates = new HashMap<>();
        isScanningFlag = true;
        new ScanTask().execute();
    }

    /**
     * Takes no input, publishes String progress and returns the list of extension-split duplicate
     * groups.
     */
    private class ScanTask extends AsyncTask<Void, String, ArrayList<AppScanGroup>> {
        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onScanDuplicateStarted(DuplicateFileService.this);
            }
        }

        /**
         * Expects a two-element array: the primary storage path, and the SD card path or "". It
         * scans one or both roots into a fresh inventory and appends a group to result for each
         * hash with 2+ paths. For example, {h1:[a,b], h2:[c]} yields one group holding a and b.
         */
        public void DuplicateFinder(String[] directories, ArrayList<AppScanGroup> result) {
            Log.d(logTag, "Searching " + directories[0] + " " + directories[1]);
            File[] files;
            if (directories[1].equals("")) {
                files = new File[1];
                files[0] = new File(directories[0]);
            }
            else {
                files = new File[2];
                files[0] = new File(directories[0]);
                files[1] = new File(directories[1]);
            }
            HashMap<String, ArrayList<String>> inventory = new HashMap<>();

            findDuplicate(inventory, files);

            for (ArrayList<String> value : inventory.values()) {
                if (value.size() > 1) {
                    AppScanGroup item = new AppScanGroup();
                    ArrayList<AppInfo> groupFiles = new ArrayList<>();
                    for (String file : value) {
                        // Here AppInfo carries only the absolute path (read back with
                        // getPackageName); the items kept below get the name and date.
                        groupFiles.add(new AppInfo(file));
                    }
                    item.setAppScans(groupFiles);
                    // The group's size is the length of its first file only, not the sum over the
                    // group.
                    item.setFilesSize(new File(groupFiles.get(0).getPackageName()).length());
                    result.add(item);
                }
            }

        }

        /**
         * Runs on a worker thread. The result it returns goes to onPostExecute.
         */
        @Override
        protected ArrayList<AppScanGroup> doInBackground(Void... params) {
            ArrayList<AppScanGroup> result = new ArrayList<>();
            ArrayList<AppScanGroup> extensionGroups = new ArrayList<>();
            String[] externalDirectory =  new String[2];
            externalDirectory[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
            // If getExtSdCardPaths throws or returns an empty array, the exception is caught and
            // the second root becomes "". DuplicateFinder then scans only primary storage.
            try {
                String[] externalDirectories = FileUtils.getExtSdCardPaths(getApplicationContext());
                externalDirectory[1] = externalDirectories[0];
            }
            catch (Exception e) {
                e.printStackTrace();
                externalDirectory[1] = "";
            }

            DuplicateFinder(externalDirectory, result);

            SimpleDateFormat timeFormat = new SimpleDateFormat("dd:MM:yyyy HH:mm");
            TimeZone timeZone = TimeZone.getDefault();
            timeFormat.setTimeZone(timeZone);

            // Second pass: splits each hash group by extension into fileMap. A hash group [a.jpg,
            // b.jpg, c.png] gives {jpg:[a,b], png:[c]}. Only the jpg pair is kept.
            for (int i = 0; i < result.size(); i++) {
                AppScanGroup hashGroup = result.get(i);
                ArrayList<AppInfo> appInfos = hashGroup.getAppScans();

                HashMap<String, ArrayList<AppInfo>> fileMap = new HashMap<>();

                for (AppInfo groupItem : appInfos) {
                    File file = new File(groupItem.getPackageName());
                    // Files for which getFileExtension returns null are left out of every
                    // subgroup.
                    String key = SystemUtils.getFileExtension(groupItem.getPackageName());
                    if (key == null) {
                        continue;
                    }
                    ArrayList<AppInfo> tempInfos = fileMap.get(key);
                    if (tempInfos == null) {
                        tempInfos = new ArrayList<>();
                        fileMap.put(key, tempInfos);
                    }

                    // A fresh AppInfo that also carries the file name and last-modified time. The
                    // path-only items from the first pass are not reused.
                    AppInfo fileInfo = new AppInfo(groupItem.getPackageName());
                    fileInfo.setAppName(file.getName());
                    fileInfo.setLastModify(file.lastModified());
                    tempInfos.add(fileInfo);
                }


                for (ArrayList<AppInfo> value : fileMap.values()) {

                    if (value.size() > 1) {
                        AppScanGroup item = new AppScanGroup();
                        // Each reported group is marked with AppScanGroup.CLEAN_STATE.
                        item.setCleanState(AppScanGroup.CLEAN_STATE);
                        item.setAppScans(value);
                        item.setFilesSize(new File(value.get(0).getPackageName()).length());
                        extensionGroups.add(item);
                    }
                }
            }

            // Only the extension-split groups are returned. The hash groups in result are
            // discarded.
            return extensionGroups;
        }

        @Override
        protected void onProgressUpdate (String... values) {
            if (scanListener != null) {
                scanListener.onScanDuplicateProgressUpdated(DuplicateFileService.this, values[0]);
            }
        }

        /**
         * Runs on the main thread. The listener is called before the flag is cleared, so
         * isScanning() still returns true inside onScanDuplicateCompleted.
         */
        @Override
        protected void onPostExecute(ArrayList<AppScanGroup> result) {
            if (scanListener != null) {
                scanListener.onScanDuplicateCompleted(DuplicateFileService.this, result);
            }
            isScanningFlag = false;
        }
    }

    /**
     * count is the 1-based position of the current file in selectedFiles. It goes up for every
     * file, whether or not its deletion succeeds.
     */
    private class DeleteTask extends AsyncTask<Void, String, Boolean> {
        int count = 0;
        @Override
        protected void onPreExecute() {
            if (cleanListener != null) {
                cleanListener.onCleanDuplicateStarted(DuplicateFileService.this);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                for (AppInfo file: selectedFiles) {
                    count++;
                    // Progress is published only for files that were deleted, with their list
                    // position. For three files where the second fails, the updates are
                    // (file1,"1") and (file3,"3").
                    if (FileUtils.deleteFile(new File(file.getPackageName()), getApplicationContext())) {
                        publishProgress(file.getPackageName() + "", count + "");
                    }
                }
            }
            catch (NullPointerException e) {
                // A null selectedFiles ends the loop here. doInBackground still returns true in
                // every case.
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onProgressUpdate (String... values) {
            if (cleanListener != null) {
                cleanListener.onCleanDuplicateProgressUpdated(DuplicateFileService.this, values[0], values[1]);
            }
        }

        /**
         * The listener gets the result before isCleaningFlag is reset, matching the order used in
         * ScanTask.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (cleanListener != null) {
                cleanListener.onCleanDuplicateCompleted(DuplicateFileService.this, result);
            }
            isCleaningFlag = false;
        }
    }

    /**
     * The Context passed to each callback is this service.
     */
    public interface CleanListener {
        void onCleanDuplicateStarted(Context context);
        void onCleanDuplicateProgressUpdated(Context context, String message, String count);
        void onCleanDuplicateCompleted(Context context, boolean result);
    }

    public interface ScanListener {
        void onScanDuplicateProgressUpdated(Context context, String path);
        void onScanDuplicateCompleted(Context context, ArrayList<AppScanGroup> appScans);
        void onScanDuplicateStarted(Context context);
    }
}
