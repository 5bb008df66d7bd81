/*
 * Shows a message dialog in one of two modes chosen at construction. Without the guide, OK
 * finishes the host activity and cancelling triggers its back handling, so closing the dialog also
 * leaves the screen. With the guide, a guide image is sized and shown, and OK opens the system
 * folder picker through ACTION_OPEN_DOCUMENT_TREE. If no app can handle that picker, a flag is
 * saved to preferences instead. A non-empty message replaces the layout's own text.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

public class ForceFinishDialog extends Dialog {
    private Context context;
    private Activity activity;
    /**
     * An empty string means the layout's text is kept; the one-argument constructor leaves it
     * empty and leaves withGuide false.
     */
    private String message = "";
    private int screenWidth;
    private boolean withGuide = false;

    public ForceFinishDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    public ForceFinishDialog(Activity activity, String message, boolean withGuide) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.message = message;
        this.withGuide = withGuide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_force_finish);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // Integer division first: 1080 px gives 1080/5 = 216, times 4 = 864 px, four fifths of the
        // screen.
        layoutParams.width = screenWidth/5 * 4;
        getWindow().setAttributes(layoutParams);

        if (!withGuide) {
            Button btn = (Button) findViewById(R.id.btn_ok);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            // The back key cancels the dialog, and this forwards the press to the activity so it
            // also leaves the screen.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.onBackPressed();
                }
            });
            // Outside touches are ignored in this mode, so only OK or the back key close it.
            setCanceledOnTouchOutside(false);
        } else {
            ViewGroup.LayoutParams imageParam = findViewById(R.id.img_guide).getLayoutParams();
            // Evaluated in int, left to right, until the 0.6 factor. For 1080 px: 1080*4/5 = 864,
            // then *3/4 = 648, then 648*0.6 = 388.8, which the cast truncates to 388 px.
            imageParam.height = (int)(screenWidth * 4 / 5 * 3 / 4 * 0.6);
            // For 1080 px: 1080*4/5 = 864, then *5/6 = 720 px, five sixths of the dialog width.
            imageParam.width = screenWidth * 4 / 5 * 5 / 6;
            findViewById(R.id.img_guide).setLayoutParams(imageParam);
            findViewById(R.id.img_guide).setVisibility(View.VISIBLE);
            View.OnClickListener openDocumentTree = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // The picked tree comes back to the host activity's onActivityResult under
                        // request code 4, so the activity must match on that code.
                        activity.startActivityForResult(intent, 4);
                        dismiss();
                    }catch (ActivityNotFoundException e){
                        // commit writes synchronously, so the flag is stored before the dialog
                        // closes; the dialog closes in either branch.
                        activity.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE)
                                .edit().putBoolean(PreferenceKeys.CANT_PICK_URI_ROOT_SDCARD_KEY, true).commit();
                        dismiss();
                    }
                }
            };
            Button btn = (Button) findViewById(R.id.btn_ok);
            btn.setOnClickListener(openDocumentTree);
        }
        if (!message.equals("")) ((TextView) findViewById(R.id.txt_dialog)).setText(message);
    }
}
