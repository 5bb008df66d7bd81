/*
 * Reports free and total bytes on removable SD cards and on the internal data partition, using
 * StatFs block counts times block size. The SD card figures add up every root that
 * FileUtils.getExtSdCardPaths lists, but only when the primary external storage reports itself
 * mounted; otherwise they are 0.
 */
package com.soltanor.cleaner.system.alarm;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {
    /**
     * Checks only the state of the primary external storage, not each removable card.
     */
    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sums available blocks times block size over all card roots: 1000 blocks of 4096 bytes add
     * 4,096,000. Block counts are widened to long before multiplying, so large volumes do not
     * overflow int. A NullPointerException gives 0.
     */
    public static long getSDCardFree(Context context) {
        if (externalMemoryAvailable()) {
            try {
                long available = 0;
                for (String path : FileUtils.getExtSdCardPaths(context)) {
                    File working = new File(path);
                    StatFs extStatFs = new StatFs(working.getPath());
                    long blocks = extStatFs.getAvailableBlocks();
                    long blockSize = extStatFs.getBlockSize();
                    available = available + blocks * blockSize;
                }
                return available;
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same sum using the total block count; any exception, such as StatFs rejecting a path, gives
     * 0 for the whole total.
     */
    public static long getSDCardTotal(Context context) {
        if (externalMemoryAvailable()) {
            try {
                long total = 0;
                for (String path : FileUtils.getExtSdCardPaths(context)) {
                    File working = new File(path);
                    StatFs extStatFs = new StatFs(working.getPath());
                    long blocks = extStatFs.getBlockCount();
                    long blockSize = extStatFs.getBlockSize();
                    total = total + blocks * blockSize;
                }
                return total;
            } catch (Exception ex) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Free bytes on the data partition, computed as available blocks times block size.
     */
    public static long getSystemSpaceFree(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Total bytes on the data partition, computed as all blocks times block size.
     */
    public static long getSystemSpaceTotal(Context context) {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }
}
