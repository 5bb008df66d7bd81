/*
 * Turns byte counts into readable size strings, reads free and total memory, reads labels and
 * icons from installed packages or unopened archive files, and deletes files, including files on a
 * removable SD card. SD card support is layered: getExtSdCardPaths lists card roots,
 * getExtSdCardFolder picks the root that holds a file, getDocumentFile walks the granted document
 * tree from that root, and deleteFile tries plain deletion before the document tree or the media
 * store. Writing to the card needs a tree URI already saved in the cleaning preferences. The unit
 * strings are public static fields shared by the formatters.
 */
package com.soltanor.cleaner.system.alarm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for file sizes, external storage paths, memory and installed apps.
 */
public class FileUtils {
    public static String kbUnit = "KB";
    public static String mbUnit = "MB";
    public static String gbUnit = "GB";

    public static String kUnit = "K";
    public static String mUnit = "M";
    public static String gUnit = "G";

    /**
     * Uses the same 1024 steps as convertFileSize but returns only the unit, and "B" below 1024;
     * for example 3,000,000 bytes is about 2930 KB, which is at least 1024, so the result is "MB".
     */
    public static String computeFileSizeUnit(long bytes) {
        String unit;
        float size = bytes;
        if (size >= 1024.0f) {
            unit = kbUnit;
            float kilobytes = size / 1024.0f;
            if (kilobytes >= 1024.0f) {
                unit = mbUnit;
                if (kilobytes / 1024.0f >= 1024.0f) {
                    unit = gbUnit;
                }
            }
        } else {
            unit = null;
        }
        return unit == null ? "B" : unit;
    }

    /**
     * Divides by 1024 while the value is at least 1024 and rounds up to two decimals: 1500 bytes
     * is 1.4648 KB, and ceil(146.48) / 100 gives "1.47 KB". Anything under 1024 bytes gives "0
     * KB".
     */
    public static String convertFileSize(long bytes) {
        float size = bytes;
        String unit;
        if (size >= 1024.0f) {
            unit = kbUnit;
            size /= 1024.0f;
            if (size >= 1024.0f) {
                unit = mbUnit;
                size /= 1024.0f;
                if (size >= 1024.0f) {
                    unit = gbUnit;
                    size /= 1024.0f;
                }
            }
        } else {
            unit = null;
        }
        if (unit != null) {
            return (((float) Math.ceil(size * 100.0f)) / 100.0f) + " " + unit;
        } else {
            return "0 " + kbUnit;
        }
    }

    /**
     * Same scaling and rounding as convertFileSize but with one-letter units and a trailing space,
     * so 1536 bytes gives "1.5 K "; under 1024 bytes it still falls back to kbUnit.
     */
    public static String convertFileSizeInReduceUnit(long bytes) {
        float size = bytes;
        String unit;
        if (size >= 1024.0f) {
            unit = kUnit;
            size /= 1024.0f;
            if (size >= 1024.0f) {
                unit = mUnit;
                size /= 1024.0f;
                if (size >= 1024.0f) {
                    unit = gUnit;
                    size /= 1024.0f;
                }
            }
        } else {
            unit = null;
        }
        if (unit != null) {
            return (((float) Math.ceil(size * 100.0f)) / 100.0f) + " " + unit + " ";
        } else {
            return "0 " + kbUnit + " ";
        }
    }

    /**
     * Returns only the number, with no unit: under 1024 bytes the raw byte count, for KB and MB
     * the value rounded up, so 1536 bytes gives "2". For GB the two-decimal value is cast to int,
     * so 2.5 GB gives "2".
     */
    public static String roundFileSize(long bytes) {
        float size = bytes;
        String unit;
        if (size >= 1024.0f) {
            unit = kbUnit;
            size /= 1024.0f;
            if (size >= 1024.0f) {
                unit = mbUnit;
                size /= 1024.0f;
                if (size >= 1024.0f) {
                    unit = gbUnit;
                    size /= 1024.0f;
                }
            }
        } else {
            unit = null;
        }
        if (unit == null) {
            return "" + bytes;
        }
        // These tests compare against literal strings rather than the unit fields, so reassigning
        // kbUnit, mbUnit or gbUnit changes which branch runs.
        if (unit.equals("KB") || unit.equals("MB")) {
            size = (float) Math.ceil(size);
        }
        return "" + ((int) (unit.equals("GB") ? ((float) Math.ceil(100.0f * size)) / 100.0f : size));
    }

    /**
     * Asks the activity manager for memory info and returns the memory it reports as available.
     */
    public static long getFreeRAM(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    public static long getTotalRAM(Context context) {
        if (Build.VERSION.SDK_INT >= 16) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.totalMem;
        } else {
            // Before API 16 the total comes from the digits on the first line of /proc/meminfo.
            // Integer division by 1024 and the later multiply by 1024 round it down to a multiple
            // of 1024: 2000000 becomes 1953, then 1999872. An IOException leaves 0; a line with no
            // digits throws NumberFormatException, which is not caught here.
            long totRam = 0;
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                reader.close();

                // Keep only the digits of the first line
                totRam = Integer.parseInt(load.replaceAll("\\D+", "")) / 1024;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return totRam * 1024L;
        }

    }

    public static String getApkAppName(Context context, String apkFileName) {
        String appName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFileName, 0);
            // Points the application info at the archive so that loading the label reads its
            // resources from that file.
            packageInfo.applicationInfo.sourceDir = apkFileName;
            packageInfo.applicationInfo.publicSourceDir = apkFileName;
            appName = (String) packageInfo.applicationInfo.loadLabel(packageManager);
        } catch (NullPointerException nullPointerException) {
            appName = apkFileName;
            int index = apkFileName.lastIndexOf('/');
            if (index >= 0) {
                appName = apkFileName.substring(index + 1);
            }
        }
        return appName;
    }

    public static Drawable getApkAppIcon(Context context, String apkFileName) {
        Drawable drawable;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFileName, 0);
            packageInfo.applicationInfo.sourceDir = apkFileName;
            packageInfo.applicationInfo.publicSourceDir = apkFileName;

            drawable = packageInfo.applicationInfo.loadIcon(packageManager);
        } catch (NullPointerException nullPointerException) {
            Resources resources = context.getResources();
            drawable = resources.getDrawable(R.drawable.ic_apk);
        }
        return drawable;
    }

    /**
     * @param filePath The full path eg /mnt/sdcard/ExtSdCard/.nomedia
     * @return uri of the file in full path
     */
    public static Uri getUriFromFile(String filePath, Context context) {
        // Looks up the media store row whose data column equals the path, newest first. With no
        // match it inserts a new row for the path and returns that row's URI; otherwise it appends
        // the found id to the files content URI.
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + " = ?", new String[]{filePath}, MediaStore.Files.FileColumns.DATE_ADDED + " desc");
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();

            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, filePath);
            return cr.insert(MediaStore.Files.getContentUri("external"), values);
        } else {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = MediaStore.Files.getContentUri("external").buildUpon().appendPath(
                    Integer.toString(id)).build();


            cursor.close();
            return uri;
        }
    }

    /**
     * Tries in order: plain File.delete; on Lollipop and later, the document tree when the file is
     * on the SD card; on API 19, a media store delete. After the media store attempt, and on other
     * versions, success means the file no longer exists. An exception on the document tree path
     * falls through to these later checks.
     */
    public static final boolean deleteFile(File file, Context context) {
        if (file == null) return true; // pretend success
        if (file.delete()) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (FileUtils.isOnExtSdCard(file, context)) {
                try {
                    return FileUtils.getDocumentFile(file, false, context).delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        if (Build.VERSION.SDK_INT == 19) {
            ContentResolver contentResolver = context.getContentResolver();
            try {

                contentResolver.delete(FileUtils.getUriFromFile(file.getAbsolutePath(), context), null, null);

                return !file.exists();
            } catch (Exception ex) {
                Log.e("AmazeFileUtils", "Error when deleting file " + file.getAbsolutePath(), ex);

                return false;
            }
        } else {
            return !file.exists();
        }

    }

    /**
     * Returns the installed app's label, or "Unknown app" when the package is not found.
     */
    public static String getAppNameFromPackage(Context context, String packageName) {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown app");
        return applicationName;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static Drawable getIconFromPackage(String packageName, Context context) {
        Drawable icon = null;
        PackageManager pm = context.getPackageManager();
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return icon;

    }

    /**
     * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard on Android 5). If the file is not
     * existing, it is created.
     *
     * @param file        The file.
     * @param isDirectory Flag indicating if the file should be a directory.
     * @return The DocumentFile
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        // Returns null when the file is on no SD card, or when no tree URI has been saved.
        String baseFolder = getExtSdCardFolder(file, context);
        boolean originalDirectory = false;
        if (baseFolder == null) {
            return null;
        }

        String relativePath = null;
        try {
            String fullPath = file.getCanonicalPath();
            // The relative path starts after the base folder and its separator: with base
            // /storage/X and file /storage/X/Pics/a.jpg it is "Pics/a.jpg", which splits into
            // "Pics" and "a.jpg". A file equal to the base folder maps to the tree root itself.
            if (!baseFolder.equals(fullPath))
                relativePath = fullPath.substring(baseFolder.length() + 1);
            else originalDirectory = true;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            originalDirectory = true;
        }
        String uriString = context.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE).getString(PreferenceKeys.URI_KEY, null);
        Uri treeUri = null;
        if (uriString != null) treeUri = Uri.parse(uriString);
        if (treeUri == null) {
            return null;
        }

        // start with root of SD card and then parse through document tree.
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        if (originalDirectory) return document;
        String[] parts = relativePath.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            DocumentFile nextDocument = document.findFile(parts[i]);

            if (nextDocument == null) {
                // Missing intermediate segments are created as directories; the last segment
                // becomes a directory only when isDirectory is set, and otherwise a file with MIME
                // type "image".
                if ((i < parts.length - 1) || isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);
                } else {
                    nextDocument = document.createFile("image", parts[i]);
                }
            }
            document = nextDocument;
        }

        return document;
    }

    /**
     * True when some SD card root is a prefix of the file's canonical path.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isOnExtSdCard(File file, Context c) {
        return getExtSdCardFolder(file, c) != null;
    }

    /**
     * From KitKat on, each app-specific external directory other than the primary one is cut back
     * to the part before "/Android/data" to get a card root, canonicalized when possible. If none
     * is found, a single fixed path is returned. Older versions return one element holding the
     * SECONDARY_STORAGE environment value, or an empty string when it is unset.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    /**
     * Get a list of external SD card paths. (Kitkat or higher.)
     *
     * @return A list of external SD card paths.
     */
    public static String[] getExtSdCardPaths(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<String> paths = new ArrayList<>();
            for (File file : context.getExternalFilesDirs("external")) {
                if (file != null && !file.equals(context.getExternalFilesDir("external"))) {
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        Log.w("AmazeFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                    } else {
                        String path = file.getAbsolutePath().substring(0, index);
                        try {
                            path = new File(path).getCanonicalPath();
                        } catch (IOException e) {
                            // Keep non-canonical path.
                        }
                        paths.add(path);
                    }
                }
            }
            if (paths.isEmpty()) paths.add("/storage/sdcard1");
            return paths.toArray(new String[0]);
        } else {
            String strings[] = new String[1];
            if (System.getenv("SECONDARY_STORAGE") != null) {
                strings[0] = System.getenv("SECONDARY_STORAGE");
            } else {
                strings[0] = "";
            }
            return strings;
        }
    }

    /**
     * Determine the main folder of the external SD card containing the given file.
     *
     * @param file the file.
     * @return The main folder of the external SD card containing this file, if the file is on an SD card. Otherwise,
     * null is returned.
     */

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getExtSdCardFolder(File file, Context context) {
        // Returns the first listed root that prefixes the canonical path, so the order from
        // getExtSdCardPaths decides ties; an IOException while resolving the path gives null.
        String[] extSdPaths = getExtSdCardPaths(context);
        try {
            for (int i = 0; i < extSdPaths.length; i++) {
                if (file.getCanonicalPath().startsWith(extSdPaths[i])) {
                    return extSdPaths[i];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
}
