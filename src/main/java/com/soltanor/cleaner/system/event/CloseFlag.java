/*
 * Event payload that carries one flag recording whether close was clicked.
 */
package com.soltanor.cleaner.system.event;

public class CloseFlag {
    private boolean clickedClose = false;

    public CloseFlag(boolean clickedClose) {
        this.clickedClose = clickedClose;
    }

    public boolean isClickedClose() {
        return clickedClose;
    }
}
