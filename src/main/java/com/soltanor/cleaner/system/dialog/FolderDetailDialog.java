/*
 * Shows the details of one file carried in an AppInfo: name, type, storage location, last-modified
 * time, size and full path. Here the AppInfo's package name holds the file path and its app name
 * holds the file name. onCreate inflates the layout and sets the window to three quarters of the
 * screen width. It then fills the text views through initDraw and wires the OK button to dismiss.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FolderDetailDialog extends Dialog {
    private Context context;
    private Activity activity;
    private AppInfo fileInfo;

    public FolderDetailDialog(Activity activity, AppInfo fileInfo) {
        super(activity);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.fileInfo = fileInfo;
    }

    public void initDraw(){
        String fileName = fileInfo.getAppName();
        String typeFile = fileInfo.getFileType();
        String fileLocation;
        // The location is a substring test on the path. With an external storage root of
        // /storage/emulated/0, the path /storage/emulated/0/Download/a.txt gets the internal
        // storage label. Any path not containing that root gets the SD card label.
        if(fileInfo.getPackageName().contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
            fileLocation = activity.getResources().getString(R.string.internal_storage);
        else fileLocation = activity.getResources().getString(R.string.sd_card);
        // The pattern gives day, month and year joined by colons, then a 24-hour time.
        // getLastModify is read as milliseconds since the epoch, which is what the Date
        // constructor takes.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd:MM:yyyy HH:mm");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String lastModified = simpleDateFormat.format(new Date(fileInfo.getLastModify()));
        // The size text comes from FileUtils.convertFileSize applied to the cleanSize value.
        String sizeFile = FileUtils.convertFileSize(fileInfo.getCleanSize());
        String filePath = fileInfo.getPackageName();
        ((TextView) findViewById(R.id.txt_file_name)).setText(fileName);
        ((TextView) findViewById(R.id.txt_file_type)).setText(typeFile);
        ((TextView) findViewById(R.id.txt_file_location)).setText(fileLocation);
        ((TextView) findViewById(R.id.txt_file_modified_time)).setText(lastModified);
        ((TextView) findViewById(R.id.txt_file_size)).setText(sizeFile);
        ((TextView) findViewById(R.id.txt_file_path)).setText(filePath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_detail_folder);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // On a 720 px wide screen: 720/4 = 180, times 3 = 540 px. The height keeps the value
        // copied from the window's attributes.
        layoutParams.width = width/4 * 3;
        getWindow().setAttributes(layoutParams);
        // initDraw must follow setContentView because its findViewById calls need the inflated
        // layout.
        initDraw();
        Button btn = (Button)findViewById(R.id.btn_ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
