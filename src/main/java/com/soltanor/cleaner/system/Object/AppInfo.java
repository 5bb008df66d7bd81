/*
 * Holds the data of one scan row, filled through its constructors and setters. BoostAdapter casts
 * each child to it and passes it to AppItemHolder. Equality and hashing both depend on packageName
 * alone, so list lookups and sets treat any two rows with the same name or path as one, whatever
 * their sizes, kinds or selection.
 */
package com.soltanor.cleaner.system.Object;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One row of a scan: an app (cache, running service) or a file (APK, empty folder, duplicate),
 * whose path is then kept in packageName. Lists of it travel as Intent extras, so the icon is
 * transient. Two items are equal when their package names are.
 */
public class AppInfo implements Serializable {
    private String packageName;
    public String appName;
    /**
     * Being transient, the icon is null on a copy rebuilt from serialized form, so getIcon returns
     * null until setIcon is called again after the object crosses an Intent.
     */
    private transient Drawable icon;
    private long cleanSize;
    private long lastModify;
    private String fileType;
    /**
     * 0 cache, 1 running service, 2 empty-folder row, 3 APK file, 5 ad row.
     */
    private int appScanKind;
    /**
     * Scanned rows start selected.
     */
    private boolean clean = true;
    /**
     * "Clean" unless a scan says "Keep" or "Optional"; the holders switch on it.
     */
    private String advice = "Clean";
    public int pid;
    private int uid;
    private int position;
    private int parentPosition;

    /**
     * The field initialisers still run, so clean is true and advice is "Clean" on every
     * constructor path.
     */
    public AppInfo() {
    }

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public AppInfo(String packageName, long cleanSize) {
        this.packageName = packageName;
        this.cleanSize = cleanSize;
    }

    /**
     * Java picks this overload or the (String, long) one by the argument's static type: new
     * AppInfo(name, 5) lands here and sets pid, while new AppInfo(name, 5L) sets cleanSize
     * instead.
     */
    public AppInfo(String packageName, int pid) {
        this.packageName = packageName;
        this.pid = pid;
    }

    public AppInfo(String packageName, String appName, long cleanSize) {
        this.packageName = packageName;
        this.appName = appName;
        this.cleanSize = cleanSize;
    }

    public AppInfo(String packageName, long cleanSize, String appName, int appScanKind) {
        this.packageName = packageName;
        this.cleanSize = cleanSize;
        this.appName = appName;
        this.appScanKind = appScanKind;
    }

    /**
     * uid is written only by this constructor and nothing in the class reads it back.
     */
    public AppInfo(String packageName, int pid, int uid, int appScanKind) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
        this.appScanKind = appScanKind;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getCleanSize() {
        return cleanSize;
    }

    public void setCleanSize(long cleanSize) {
        this.cleanSize = cleanSize;
    }

    public long getLastModify() {
        return lastModify;
    }

    public void setLastModify(long lastModify) {
        this.lastModify = lastModify;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    public void setAppScanKind(int appScanKind) {
        this.appScanKind = appScanKind;
    }

    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    public String getAdvice() {
        return advice;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getParentPosition() {
        return parentPosition;
    }

    public void setParentPosition(int parentPosition) {
        this.parentPosition = parentPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;
        AppInfo other = (AppInfo) o;
        // A null packageName equals only another null one, so every nameless row compares equal to
        // every other nameless row.
        return packageName == null ? other.packageName == null : packageName.equals(other.packageName);
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null name so it agrees with equals. Changing packageName while the
        // object sits in a HashSet or HashMap key leaves it filed under its old hash.
        return packageName == null ? 0 : packageName.hashCode();
    }
}
