/*
 * Lists the given folders in a dialog three quarters of the screen wide and half as tall, or shows
 * a no-empty-folder text when the list is empty. onCreate sets up the window and then calls
 * initDraw. initDraw looks up views in the inflated layout, so it only works after setContentView.
 * The close button only dismisses.
 */
package com.soltanor.cleaner.system.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.adapter.EmptyFolderAdapter;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;

public class EmptyFoldersDialog extends Dialog {
    public Activity activity;
    public Context context;
    /**
     * Held by reference and handed to the adapter as is.
     */
    private ArrayList<AppInfo> folders;

    public EmptyFoldersDialog(Activity a , ArrayList<AppInfo> folders) {
        super(a);
        this.activity = a;
        this.folders = folders;
    }

    public void initDraw(){
        // With no folders the recycler view gets no layout manager or adapter; only the message is
        // made visible.
        if(folders.size() == 0)
            ((TextView) findViewById(R.id.txt_no_empty_folder)).setVisibility(View.VISIBLE);
        else {
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.empty_folders_recycler_view);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(new EmptyFolderAdapter(folders));
        }

        ImageButton closeButton = (ImageButton)findViewById(R.id.img_btn_close_dialog);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which the platform enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_empty_folders);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // Integer division runs first. A width of 1080 gives 1080/4 = 270, times 3 = 810 px, and
        // 1081 gives the same 810. A height of 1920 gives 960 px.
        layoutParams.width = width/4 * 3;
        layoutParams.height = height/2;
        getWindow().setAttributes(layoutParams);
        initDraw();
    }
}
