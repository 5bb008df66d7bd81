/*
 * Event payload that pairs a list position with its checked state; both are set once in the
 * constructor.
 */
package com.soltanor.cleaner.system.event;

public class CheckedPosition {
    private boolean checked;
    private int position;
    public CheckedPosition(boolean checked, int position) {
        this.checked = checked;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public boolean isChecked() {
        return checked;
    }
}
