/*
 * RemoteViews whose determinate progress bars also get a secondary progress of max minus progress
 * minus 5.
 */
package com.soltanor.cleaner.system.Notification;

import android.annotation.SuppressLint;
import android.widget.RemoteViews;

import java.util.Map;

@SuppressLint("ParcelCreator")
public class MyRemoteViews extends RemoteViews {

    @Override
    public void setProgressBar(int viewId, int max, int progress, boolean indeterminate) {
        super.setProgressBar(viewId, max, progress, indeterminate);
        if (!indeterminate) {
            // For example, max 100 and progress 30 give a secondary progress of 65.
            setInt(viewId, "setSecondaryProgress", max - progress - 5);
        }
    }

    protected MyRemoteViews() {
        super((Map) null);
    }
}
