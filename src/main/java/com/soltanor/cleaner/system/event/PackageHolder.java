/*
 * Event payload that carries a single package name, set once in the constructor.
 */
package com.soltanor.cleaner.system.event;

public class PackageHolder {
    private String packageName;
    public PackageHolder(String name) {
        this.packageName = name;
    }

    public String getPackageName() {
        return packageName;
    }
}
