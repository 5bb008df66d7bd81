/*
 * Scans for duplicate files through DuplicateFileService, lists the groups it finds in an
 * expandable list, and deletes the items the user checks. The activity binds the service in
 * onCreate and starts the scan once connected. The scan result replaces duplicateGroups, whose
 * indices are the adapter's parent positions. EventBus events from the list rows check items or
 * open a detail dialog. The delete button copies the checked items into the start intent, then
 * starts and binds the service a second time. Deletion progress removes rows as files go, and
 * completion marks the AdManager, whose callbacks lead to the done screen.
 */
package com.soltanor.cleaner.system.Activity;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.widget.DefaultItemAnimator;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.AppScanGroup;
import com.soltanor.cleaner.system.Service.DuplicateFileService;
import com.soltanor.cleaner.system.adapter.DuplicateFileAdapter;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.FolderDetailDialog;
import com.soltanor.cleaner.system.dialog.ForceFinishDialog;
import com.soltanor.cleaner.system.dialog.WaitingDialog;
import com.soltanor.cleaner.system.event.CheckedScanItem;
import com.soltanor.cleaner.system.event.ScanPosition;
import com.soltanor.cleaner.system.event.CheckedPosition;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.scan.ScanUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DuplicateFileActivity extends BaseToolbarActivity implements DuplicateFileService.CleanListener, DuplicateFileService.ScanListener, AdManager.AdListener {

    /**
     * Set by both connections; whichever one disconnects sets it back to null.
     */
    private DuplicateFileService service;
    /**
     * scanning and cleaning are read only by onBackPressed, to pick which service listener to
     * detach.
     */
    private boolean scanning = false;
    private boolean cleaning = false;
    /**
     * Guards the second unbind in onDestroy, since unbinding a connection that was never bound
     * makes Android throw IllegalArgumentException.
     */
    private boolean cleanBound = false;
    private RecyclerView recyclerView;

    private DuplicateFileAdapter adapter;
    /**
     * Each index is a parent position in the adapter, so every removal here must be matched by the
     * same notify call on the adapter.
     */
    private ArrayList<AppScanGroup> duplicateGroups = new ArrayList<>();

    private ProgressBar progressBar;
    private TextView percentText;

    /**
     * Copies of the checked items sent to the service; its size is the denominator of the cleaning
     * percentage.
     */
    private ArrayList<AppInfo> cleanItems = new ArrayList<>();
    private WaitingDialog waitingDialog;

    AdManager adManager;

    @Override
    public int getLayoutId() {
        return R.layout.activity_duplicate_file;
    }

    /**
     * Created on the main thread with the activity; posting through it keeps view updates on the
     * main thread whatever thread the service callbacks run on.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startServiceIntent = new Intent(this, DuplicateFileService.class);
        // Bound through the application context, and unbound the same way in onDestroy; the scan
        // begins in scanConnection once the service connects.
        getApplication().bindService(startServiceIntent, scanConnection, BIND_AUTO_CREATE);
        try {
            // Any analytics failure is caught and printed, so it cannot stop the screen from
            // opening.
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("Duplicate File")
                    .putCustomAttribute("Delete Duplicate File", 3));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection scanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DuplicateFileService.LocalBinder binder = (DuplicateFileService.LocalBinder) service;
            DuplicateFileActivity.this.service = binder.getService();
            DuplicateFileActivity.this.service.setOnScanActionListener(DuplicateFileActivity.this);
            // Skips starting a second scan when the service is already scanning.
            if (!DuplicateFileActivity.this.service.isScanning()) {
                DuplicateFileActivity.this.service.startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DuplicateFileActivity.this.service.setOnScanActionListener(null);
            DuplicateFileActivity.this.service = null;
        }
    };

    private ServiceConnection cleanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DuplicateFileService.LocalBinder binder = (DuplicateFileService.LocalBinder) service;
            DuplicateFileActivity.this.service = binder.getService();
            DuplicateFileActivity.this.service.setOnCleanActionListener(DuplicateFileActivity.this);
            // Deletion starts only if the service is not already deleting; the item list was
            // handed over in the start intent before binding.
            if (!DuplicateFileActivity.this.service.isCleaning()) {
                DuplicateFileActivity.this.service.startDelete();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DuplicateFileActivity.this.service.setOnCleanActionListener(null);
            DuplicateFileActivity.this.service = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Detaches the listener so later service callbacks are not delivered here; the
            // NullPointerException catch covers a back press before the service has connected.
            if (scanning) {
                DuplicateFileActivity.this.service.setOnScanActionListener(null);
                DuplicateFileActivity.this.service = null;
                finish();
            } else if (cleaning) {
                DuplicateFileActivity.this.service.setOnCleanActionListener(null);
                DuplicateFileActivity.this.service = null;
                finish();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The scan connection is bound in onCreate, and the clean one once the delete button is
        // clicked. The deletion service is both started and bound, so it ends only after it is
        // unbound and stopped.
        getApplication().unbindService(scanConnection);
        if (cleanBound) {
            getApplication().unbindService(cleanConnection);
        }

        Log.d("Duplicate", "calling destroy service");
        this.stopService(new Intent(this, DuplicateFileService.class));
        super.onDestroy();
    }

    @Override
    public void onScanDuplicateStarted(Context context) {
        // Read by onBackPressed to decide which listener to detach.
        scanning = true;

        // A new dialog is made for each scan start; stopRotateTheDialogWaiting later dismisses
        // this instance.
        this.waitingDialog = new WaitingDialog(DuplicateFileActivity.this);
        try {
            this.waitingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScanDuplicateProgressUpdated(Context context, final String currentFile) {
    }

    @Override
    public void onScanDuplicateCompleted(Context context, ArrayList<AppScanGroup> duplicateGroups) {
        scanning = false;
        this.duplicateGroups = duplicateGroups;
        if (this.duplicateGroups.size() > 0) {
            setupRecyclerView();
        } else {
            // An empty result shows ForceFinishDialog in place of the list, so the adapter and
            // delete button are never set up.
            new ForceFinishDialog(DuplicateFileActivity.this).show();
        }
        // Runs in both branches and relies on onScanDuplicateStarted having created waitingDialog.
        stopRotateTheDialogWaiting();
    }

    @Override
    public void onCleanDuplicateStarted(Context context) {
        cleaning = true;
    }

    @Override
    public void onCleanDuplicateProgressUpdated(Context context, String fileName, String count) {

        // count carries the index of the deleted item as a decimal string; a non-numeric
        // value throws NumberFormatException.
        final int indexDeleted = Integer.parseInt(count);

        final int itemCount = cleanItems.size();
        // The index is capped at the item count before dividing. Example: 3 of 8 items gives 3 / 8
        // * 100 = 37.5, cast to 37; an index of 10 with 8 items is capped to 8, giving 100.
        final int percent = (int) ((float) (indexDeleted > itemCount ? itemCount : indexDeleted) / itemCount * 100);

        // Matches the reported fileName against each child's getPackageName value and removes the
        // first match in a group. The child is removed before notifyChildItemRemoved, and an
        // emptied group is removed before notifyParentItemRemoved, keeping the adapter's indices
        // in step with the list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ScanUtils.setProgressCleaning(percent, progressBar, percentText);
                for (int i = 0; i < duplicateGroups.size(); i++) {
                    AppScanGroup appGroup = duplicateGroups.get(i);

                    for (int j = 0; j < appGroup.getAppScans().size(); j++) {
                        AppInfo appInfo = appGroup.getAppScans().get(j);

                        if (appInfo.getPackageName().equals(fileName)) {
                            appGroup.getAppScans().remove(j);
                            adapter.notifyChildItemRemoved(i, j);

                            if (appGroup.getAppScans().size() == 0) {
                                duplicateGroups.remove(i);
                                adapter.notifyParentItemRemoved(i);
                            }

                            // Ends the search of this group only; the outer loop goes on to the
                            // later groups.
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCleanDuplicateCompleted(Context context, boolean isSuccess) {
        cleaning = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Shows 100% even if the last progress index fell short of the item count.
                ScanUtils.setProgressCleaning(100, progressBar, percentText);
            }
        });
        // One second later, adManager.completed() is called; ADLoaded and ADIsClosed test
        // adManager.isCompleted before showing the ad or opening the done screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adManager.completed();
            }
        }, 1000);
    }

    private void setupRecyclerView() {

        for (int i = 0; i < duplicateGroups.size(); i++) {
            AppScanGroup appScanGroup = duplicateGroups.get(i);

            // Each group passes through ScanUtils.getIconAndPosition with its index and the group
            // count, and the returned group is stored back at the same index.
            appScanGroup = ScanUtils.getIconAndPosition(getApplicationContext(), appScanGroup, i, duplicateGroups.size());
            duplicateGroups.set(i, appScanGroup);
        }
        findViewById(R.id.frame_btn_delete).setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new DuplicateFileAdapter(this, duplicateGroups);

        // Track expand/collapse state of the groups
        adapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                // The expanded flag is kept in the model so the parent row shows the right state
                // when it is rebound.
                duplicateGroups.get(position).setExpand(true);
                adapter.notifyParentItemChanged(position);
            }

            @Override
            public void onListItemCollapsed(int position) {
                duplicateGroups.get(position).setExpand(false);
                adapter.notifyParentItemChanged(position);

            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        ScanUtils.setCleanBtnBehaviorWhenScroll(recyclerView, this);

        Button deleteBtn = (Button) findViewById(R.id.btnDelete);
        deleteBtn.setOnClickListener(deleteClickListener);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_Cleaning);
        percentText = (TextView) findViewById(R.id.percent_cleaning);

        // Request code 2 is the case handled in onRequestPermissionsResult.
        SystemUtils.checkPermissionStorage(DuplicateFileActivity.this, 2);
    }

    // Prepare for deletion and start the Service
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Set before the service reports a start, so onBackPressed detaches the clean listener
            // even if the user leaves right after the click.
            cleaning = true;

            // A fresh animator with a 250 ms remove duration animates the row removals that follow
            // during deletion.
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.getItemAnimator().setRemoveDuration(250);

            Intent intent = new Intent(getApplicationContext(), DuplicateFileService.class);

            // compute total deleted file's size
            // start using service for deletion process

            for (AppScanGroup appGroup : duplicateGroups) {
                for (AppInfo appChildren : appGroup.getAppScans()) {
                    if (appChildren.isClean()) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.setPackageName(appChildren.getPackageName());
                        appInfo.setPosition(appChildren.getPosition());
                        appInfo.setParentPosition(appChildren.getParentPosition());

                        cleanItems.add(appInfo);

                        adManager.cleanedSize += appChildren.getCleanSize();
                    }
                }
            }
            // The ArrayList goes as a Serializable extra under "clean_app_duplicates", a key the
            // service side must use to read it.
            intent.putExtra("clean_app_duplicates", cleanItems);
            // Started as well as bound, so the deletion outlives this binding until onDestroy
            // calls stopService.
            getApplicationContext().startService(intent);
            getApplication().bindService(intent, cleanConnection, BIND_AUTO_CREATE);
            cleanBound = true;

            final Animation anim = AnimationUtils.loadAnimation(getApplication(),
                    R.anim.btn_clean_show);

            // The hide animation runs first; its end listener swaps the delete frame for the
            // progress frame and then plays the show animation on it.
            Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_hide);
            animation.setDuration(250);
            anim.setDuration(250);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.frame_btn_delete).setVisibility(View.GONE);
                    findViewById(R.id.frame_progressbar_cleaning).setVisibility(View.VISIBLE);
                    findViewById(R.id.frame_progressbar_cleaning).startAnimation(anim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            findViewById(R.id.frame_btn_delete).startAnimation(animation);

        }
    };

    // Store the SD card tree URI granted by the user
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // checking sdcard to do cleanup

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, MODE_PRIVATE).edit();

        if (resultCode == RESULT_OK) {

            Uri treeUri = resultData.getData();
            editor.putString(PreferenceKeys.URI_KEY, treeUri.toString());
            editor.putBoolean(PreferenceKeys.TAKE_PERSISTABLE_URI_PERMISSION_KEY, true);
            editor.apply();

            // Only the read and write grant bits from the returned intent are kept, because
            // takePersistableUriPermission accepts just those.
            int takeFlags = resultData.getFlags();
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Persisting the grant lets the stored tree URI be used again after restarts.
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
    }

    // Check all duplicate items
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDuplicateCheckAllEvent(CheckedPosition event) {
        // check all duplicate items
        AppScanGroup appScanGroup = duplicateGroups.get(event.getPosition());

        if (event.isChecked()) {
            ScanUtils.checkListDuplicate(appScanGroup.getAppScans(), appScanGroup);
        } else {
            ScanUtils.unCheckListDuplicate(appScanGroup.getAppScans(), appScanGroup);
        }

        duplicateGroups.set(event.getPosition(), appScanGroup);

        for (int i = 0; i < appScanGroup.getAppScans().size(); i++)
            adapter.notifyChildItemChanged(event.getPosition(), i);

        adapter.notifyParentItemChanged(event.getPosition());

    }

    // Select A Duplicate Item
    @Subscribe
    public void onAppScanCheckboxEvent(CheckedScanItem event) {

        AppScanGroup appScanGroup = duplicateGroups.get(event.getParentPosition());

        if (event.isCheck()) {
            ScanUtils.checkItemDuplicate(appScanGroup.getAppScans(), event.getPosition(), appScanGroup);
        } else {
            ScanUtils.unCheckItemDuplicate(appScanGroup.getAppScans(), event.getPosition(), appScanGroup);
        }

        duplicateGroups.set(event.getParentPosition(), appScanGroup);

        adapter.notifyChildItemChanged(event.getParentPosition(), event.getPosition());
        adapter.notifyParentItemChanged(event.getParentPosition());
    }

    // Check Detail File/Folder
    @Subscribe()
    public void onAppScanClickEvent(ScanPosition event) {

        // Both positions must still be valid in duplicateGroups; rows removed during deletion
        // shift later indices.
        AppInfo appInfo = duplicateGroups.get(event.getParentPosition()).getAppScans().get(event.getPosition());

        new FolderDetailDialog(DuplicateFileActivity.this, appInfo).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means row events are handled only
        // while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.menu_duplicate_file);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume: the first call creates the AdManager and later calls reload it.
        loadAd();
    }

    private void openDoneActivity() {
        Intent intent = new Intent(getApplicationContext(), DoneAdsActivity.class);
        // One is added before the size is passed on, so a total of 0 reaches DoneAdsActivity as 1.
        adManager.cleanedSize += 1;
        intent.putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, adManager.cleanedSize);
        startActivity(intent);
        DuplicateFileActivity.this.finish();
    }

    private void loadAd() {
        if (adManager == null)
            adManager = new AdManager(this, this);
        else
            adManager.reloadAd();
    }

    @Override
    public void ADIsClosed() {
        // The done screen opens only when an ad closes after deletion has completed.
        if (adManager.isCompleted) {
            openDoneActivity();
        }
    }

    @Override
    public void ADLoaded() {
        if (adManager.isCompleted) {
            adManager.showAdd();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // storage permission request
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    SystemUtils.checkTheSDCardPath(DuplicateFileActivity.this);

                }
                break;
            }
        }
    }

    public void stopRotateTheDialogWaiting() {
        // Rotation stops at once and the dialog is dismissed 400 ms later, only if it still exists
        // and is showing.
        waitingDialog.stopRotateWaiting();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
        }, 400);
    }

}
