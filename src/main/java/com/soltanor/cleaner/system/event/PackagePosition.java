/*
 * Event payload that pairs a package name with a list position; neither can change after
 * construction.
 */
package com.soltanor.cleaner.system.event;

public class PackagePosition {
    private int position;
    private String packageName;

    public PackagePosition(String packageName, int position) {
        this.packageName = packageName;
        this.position = position;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPosition() {
        return position;
    }
}
