package com.soltanor.cleaner.system.Object;

import android.graphics.drawable.Drawable;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of duplicate files. The CLEAN_STATE_* and STATE_*_CHECKED constants name the same
 * three states: no file, some files or every file of the group marked for deletion.
 */
public class AppScanGroup implements ParentListItem {
    public static final int CLEAN_STATE_NONE = 0;
    public static final int CLEAN_STATE_PARTIAL = 1;
    public static final int CLEAN_STATE_ALL = 2;
    public static final int STATE_NONE_CHECKED = CLEAN_STATE_NONE;
    public static final int STATE_SOME_CHECKED = CLEAN_STATE_PARTIAL;
    public static final int STATE_ALL_CHECKED = CLEAN_STATE_ALL;
    /**
     * State of a group right after a scan: the last file of each group is left unmarked.
     */
    public static final int CLEAN_STATE = CLEAN_STATE_PARTIAL;

    private ArrayList<AppInfo> appScans;
    private int cleanState;
    /**
     * Length of one member file; they share a hash.
     */
    private long filesSize;
    private Drawable icon;
    /**
     * "marked / total", shown as is.
     */
    private String numFileDelete;
    /**
     * "n / count", shown as is.
     */
    private String positionGroup;
    private int position;
    private boolean expand;

    public AppScanGroup() {
    }

    public ArrayList<AppInfo> getAppScans() {
        return appScans;
    }

    public void setAppScans(ArrayList<AppInfo> appScans) {
        this.appScans = appScans;
    }

    public int getCleanState() {
        return cleanState;
    }

    public void setCleanState(int cleanState) {
        this.cleanState = cleanState;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getNumFileDelete() {
        return numFileDelete;
    }

    public void setNumFileDelete(String numFileDelete) {
        this.numFileDelete = numFileDelete;
    }

    public String getPositionGroup() {
        return positionGroup;
    }

    public void setPositionGroup(String positionGroup) {
        this.positionGroup = positionGroup;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    @Override
    public List<?> getChildItemList() {
        return appScans;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return expand;
    }
}
