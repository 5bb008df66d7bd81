/*
 * Shows a fixed guide layout in a borderless, transparent, system-alert window. Any key event
 * closes it, and so does a touch reported as outside or cancelled. Each event is still passed on
 * to the default Dialog handling.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.soltanor.cleaner.system.optimizer.lite.R;

public class AccessibilityGuideDialog extends Dialog {
    private Context context;
    private Activity activity;

    public AccessibilityGuideDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs for every key event, including both the down and the up of a single press, so any
        // key closes the guide.
        dismiss();
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // TYPE_SYSTEM_ALERT places the window in a system layer rather than the activity's own,
        // which lets it appear above other apps. Showing it needs the overlay permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        setContentView(R.layout.dialog_guide_accessibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) dismiss();
        return super.onTouchEvent(event);
    }
}
