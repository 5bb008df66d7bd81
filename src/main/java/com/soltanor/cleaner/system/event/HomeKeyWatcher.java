package com.soltanor.cleaner.system.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells its listener when the system closes its dialogs: on the home key, on recent apps (or a
 * long home press), and for any other reason, such as the screen locking or the assistant.
 */
public class HomeKeyWatcher {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public interface HomeKeyListener {
        void onHomePressed();

        void onHomeLongPressed();

        void onInterruptPressed();
    }

    private Context context;
    private IntentFilter filter;
    private HomeKeyListener listener;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null) {
                return;
            }
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                listener.onHomePressed();
            } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                listener.onHomeLongPressed();
            } else {
                listener.onInterruptPressed();
            }
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHomePressedListener(HomeKeyListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        // From API 33 a runtime receiver must declare whether it is exported. The system's own
        // broadcasts still reach a non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stopWatch() {
        context.unregisterReceiver(receiver);
    }
}
