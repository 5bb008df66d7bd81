package com.soltanor.cleaner.system.Object;

/**
 * A /proc/stat sample: total time of all cpu fields (idle included) and idle time.
 */
public class CpuUsage {
    private long total;
    private long idle;

    public CpuUsage(long total, long idle) {
        this.total = total;
        this.idle = idle;
    }

    public CpuUsage setData(long total, long idle) {
        this.total = total;
        this.idle = idle;
        return this;
    }

    /**
     * Busy percentage of the time between the two samples, or -1 when no time has passed between
     * them.
     */
    public static int getUsage(CpuUsage previous, CpuUsage current) {
        long total = current.total - previous.total;
        long idle = current.idle - previous.idle;
        if (total <= 0) {
            return -1;
        }
        return (int) (100 * (total - idle) / total);
    }
}
