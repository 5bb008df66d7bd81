/*
 * Shows a busy dialog whose icon spins until stopRotateWaiting is called, which halts the spin and
 * swaps in a done image. onCreate sizes the window to three quarters of the screen width and
 * starts the rotation. It also ties cancelling to the host activity's back handling while ignoring
 * outside touches.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.soltanor.cleaner.system.optimizer.lite.R;

public class WaitingDialog extends Dialog {
    /**
     * Public so callers can reach the spinning view; it is set in startRotation, so it stays null
     * until onCreate has run.
     */
    public ImageView scanningIcon;
    private Context context;
    private Activity activity;

    public WaitingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    private void startRotation(){
        scanningIcon = (ImageView) findViewById(R.id.img_scanning_state);
        // The pivot sits at 0.5 of the view's own width and height, so the icon turns about its
        // centre.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // With a linear interpolator, 450 ms per full turn gives a steady 360/0.45 = 800 degrees a
        // second.
        rotateAnimation.setDuration(450);
        // INFINITE keeps it turning until clearAnimation in stopRotateWaiting.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        scanningIcon.startAnimation(rotateAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_waiting);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = width / 4 * 3;
        getWindow().setAttributes(layoutParams);
        startRotation();
        // The back key cancels the dialog, and this passes the press on to the activity, so
        // leaving the wait also triggers the activity's back handling.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.onBackPressed();
            }
        });
        // Outside touches do nothing, which leaves the back key or a dismiss from code as the only
        // ways to close it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Needs onCreate to have inflated the layout first. The dialog stays open afterwards, showing
     * the done image.
     */
    public void stopRotateWaiting() {
        findViewById(R.id.img_scanning_state).clearAnimation();
        ((ImageView) findViewById(R.id.img_scanning_state)).setImageResource(R.drawable.ic_scan_done);
    }
}
