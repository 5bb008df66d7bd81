/*
 * Event payload for a checked scan row: its position, its checked state, and either a parent
 * position or a scan kind.
 */
package com.soltanor.cleaner.system.event;

public class CheckedScanItem {
    private int position, parentPosition;
    private boolean checked;
    private int appScanKind;

    /**
     * Leaves appScanKind at 0.
     */
    public CheckedScanItem(int position, boolean checked, int parentPosition) {
        this.checked = checked;
        this.position = position;
        this.parentPosition = parentPosition;
    }

    /**
     * The arguments come in a different order from the other constructor, and parentPosition stays
     * 0.
     */
    public CheckedScanItem(boolean checked, int position, int appScanKind) {
        this.checked = checked;
        this.position = position;
        this.appScanKind = appScanKind;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    public int getParentPosition() {
        return parentPosition;
    }

    public int getPosition() {
        return position;
    }

    public boolean isCheck() {
        return checked;
    }

}
