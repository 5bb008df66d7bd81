/*
 * Event payload that pairs a scan kind with a checked state; it exposes both through public fields
 * and getters.
 */
package com.soltanor.cleaner.system.event;

public class ScanKindCheck {
    public int appScanKind;
    public boolean checked;
    public ScanKindCheck(int appScanKind, boolean checked) {
        this.appScanKind = appScanKind;
        this.checked = checked;
    }

    public int getAppScanKind() {
        return appScanKind;
    }

    public boolean isChecked() {
        return checked;
    }
}
