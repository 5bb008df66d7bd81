package com.soltanor.cleaner.system.Object;

import android.graphics.drawable.Drawable;

/**
 * A row of the white list table. The name and icon are not stored; the screen fills them in.
 */
public class WhiteListApp {
    private int id;
    private String packageName;
    private String appName;
    private Drawable icon;

    public WhiteListApp() {
    }

    public WhiteListApp(String packageName) {
        this.packageName = packageName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
}
