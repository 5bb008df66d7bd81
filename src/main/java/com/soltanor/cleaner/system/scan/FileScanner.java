/*
 * Walks external storage and any extra SD card roots once, during construction, and collects two
 * result lists as side effects. The first list holds files whose extension names a FileType
 * constant, which here means only APK, matched case-insensitively. The second holds empty folders
 * outside a set of excluded paths. The top-level filter hands folders to scanDirectory, which
 * recurses and sends every nested file to checkFileType. The listFiles return values are ignored,
 * so results exist only in matchedFiles and emptyFolders, which the getters return directly.
 */
package com.soltanor.cleaner.system.scan;

import android.content.Context;
import android.os.Environment;

import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class FileScanner {

    private Context context;
    private File rootDir;
    private ArrayList<File> sdCardDirs = new ArrayList<File>();
    private ArrayList<File> matchedFiles = new ArrayList<File>();
    private ArrayList<File> emptyFolders = new ArrayList<File>();

    /**
     * The whole scan runs inside the constructor, so results are ready when it returns. A
     * NullPointerException while collecting card paths or scanning is printed and keeps whatever
     * was already collected.
     */
    public FileScanner(Context context) {
        this.context = context;
        rootDir = Environment.getExternalStorageDirectory();

        try {
            if (StorageUtils.externalMemoryAvailable()) {
                for (String path : FileUtils.getExtSdCardPaths(context)) {
                    sdCardDirs.add(new File(path));
                }
            }
            startQuery();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies only to the direct children of each root: hidden or unreadable entries there are
     * skipped, but deeper levels are listed by scanDirectory without this check.
     */
    FileFilter filter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isHidden()||!file.canRead()) {
                return false;
            }
            if (file.isDirectory()) {
                return scanDirectory(file);
            }
            return checkFileType(file);
        }
    };

    /**
     * Files are checked while the folder is listed; subfolders are gathered and scanned after the
     * listing ends. Always returns false, so the caller's listFiles array stays empty.
     */
    private boolean scanDirectory(File file) {
        final ArrayList<File> subDirs = new ArrayList<File>();
        File[] files = file.listFiles(new FileFilter() {

            @Override
            public boolean accept(File f) {
                if (f.isFile()) {
                    checkFileType(f);
                } else if (f.isDirectory()) {
                    subDirs.add(f);
                }
                return true;
            }
        });


        // check empty folders; listFiles gives null for a folder that can't be listed
        if (files != null && files.length == 0) {
            // A folder is added only if its lower-cased path contains none of these strings. Any
            // match breaks out, and the add runs only on the last entry, camera, after it too
            // fails to match. So /storage/emulated/0/new is added, but
            // /storage/emulated/0/dcim/camera is not.
            for (String exclude : new String[]{"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/android", "/efs", "/firmware", "/android/data", "lost.dir", context.getPackageName(),"camera"}) {
                if (file.getAbsolutePath().toLowerCase().contains(exclude)) {
                    break;

                }
                if(exclude.equals("camera")){
                    emptyFolders.add(file);
                }
            }
        }


        // process subdirectories collected by the filter above
        for (File subDir : subDirs) {
            scanDirectory(subDir);
        }

        return false;
    }

    /**
     * Matches by enum constant name, so x.apk and X.APK both map to APK. An unknown or empty
     * extension makes valueOf throw, which is caught and the file is skipped. Returns false only
     * when there is no extension.
     */
    private boolean checkFileType(File file) {
        String fileType = getFileExtension(file);
        if (fileType == null) {
            return false;
        }

        try {
            if (FileType.valueOf(fileType.toUpperCase()) != null) {
                matchedFiles.add(file);
            }
        } catch (IllegalArgumentException ex) {
            // extension does not match any known file type
        }

        return true;
    }

    public String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public String getFileExtension(String path) {
        // Only a dot after the first character counts: a.tar.gz gives gz, .nomedia and README give
        // null, and name. gives an empty string.
        int idx = path.lastIndexOf('.');
        if (idx > 0) {
            return path.substring(idx + 1);
        }
        return null;
    }

    /**
     * SD card roots are scanned before the primary root. A second call appends to the same lists.
     */
    public void startQuery() {
        if (StorageUtils.externalMemoryAvailable()) {
            for (File dir : this.sdCardDirs) {
                dir.listFiles(filter);
            }
        }
        rootDir.listFiles(filter);
    }

    public ArrayList<File> getResult() {
        return matchedFiles;
    }

    public ArrayList<File> getEmptyFolder() {
        return emptyFolders;
    }

    public enum FileType {
        APK("apk");

        private String extension;

        private FileType(String extension) {
            this.extension = extension;
        }


    }
}
