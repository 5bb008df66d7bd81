/*
 * Asks the user to rate the app in a non-cancellable dialog three quarters of the screen wide. The
 * rate button hands the host activity to MenuActions.rateUs, stores 3 under the rate-us key in the
 * cleanSetting preferences, and closes. The close button only dismisses and writes nothing.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.scan.MenuActions;

public class RateDialog extends Dialog {
    public Activity activity;
    public Context context;

    public RateDialog(Activity a) {
        super(a);
        this.activity = a;
        this.context = a.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // For example, 1440 px wide gives 1440/4 = 360, times 3 = 1080 px.
        layoutParams.width = width/4 * 3;
        getWindow().setAttributes(layoutParams);

        // respond to click on rating
        final SharedPreferences preferences = activity.getSharedPreferences(
                PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        findViewById(R.id.btn_rate_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuActions.rateUs(activity);
                // commit writes synchronously before the dialog closes; only this button writes to
                // preferences, so the value records that rating was chosen rather than close.
                preferences.edit().putInt(PreferenceKeys.RATE_US_KEY, 3).commit();
                RateDialog.this.dismiss();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateDialog.this.dismiss();
            }
        });

        // The back key and outside touches cannot close it, so one of the two buttons has to be
        // pressed.
        setCancelable(false);
    }
}
