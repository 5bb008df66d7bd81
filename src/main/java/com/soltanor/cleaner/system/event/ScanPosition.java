/*
 * Event payload holding a row position and a scan kind. The parent position is not passed in
 * separately.
 */
package com.soltanor.cleaner.system.event;

public class ScanPosition {
    private int position, parentPosition, appScanKind;

    public ScanPosition(int position, int appScanKind) {
        this.position = position;
        this.appScanKind = appScanKind;
        // parentPosition is taken from appScanKind, so getParentPosition returns the same value as
        // getAppScanKind.
        this.parentPosition = appScanKind;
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
}
