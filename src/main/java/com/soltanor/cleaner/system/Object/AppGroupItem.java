package com.soltanor.cleaner.system.Object;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One kind of junk in the scan lists. cleanKind labels the header: 0 cache, 1 residual, 2 advert
 * (empty folders), 3 obsolete (APK files), 4 memory. The child list is appScans itself, so a
 * change to it shows once the adapter is notified.
 */
public class AppGroupItem implements ParentListItem, Serializable {
    private long cleanKindSize;
    private boolean cleanAll;
    private ArrayList<AppInfo> appScans;
    private int cleanKind;

    public AppGroupItem(long cleanKindSize, boolean cleanAll, ArrayList<AppInfo> appScans, int cleanKind) {
        this.cleanKindSize = cleanKindSize;
        this.cleanAll = cleanAll;
        this.appScans = appScans;
        this.cleanKind = cleanKind;
    }

    public long getCleanKindSize() {
        return cleanKindSize;
    }

    public void setCleanKindSize(long cleanKindSize) {
        this.cleanKindSize = cleanKindSize;
    }

    public boolean isCleanAll() {
        return cleanAll;
    }

    public void setCleanAll(boolean cleanAll) {
        this.cleanAll = cleanAll;
    }

    public ArrayList<AppInfo> getAppScans() {
        return appScans;
    }

    public void setAppScans(ArrayList<AppInfo> appScans) {
        this.appScans = appScans;
    }

    public int getCleanKind() {
        return cleanKind;
    }

    @Override
    public List<?> getChildItemList() {
        return appScans;
    }

    /**
     * Groups start expanded.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }
}
