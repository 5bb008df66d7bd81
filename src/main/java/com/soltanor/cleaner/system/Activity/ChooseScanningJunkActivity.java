/*
 * Shows the cache, empty-folder and APK junk found by an earlier scan, lets the user tick or
 * untick rows, and then cleans the selection in two phases. The three groups arrive as Intent
 * extras, get icons, and feed an expandable adapter whose parent rows 0, 1 and 2 hold cache, empty
 * folders and APKs. Checkbox, click and white-list events from the rows arrive over EventBus
 * between onStart and onStop, and they map flat adapter positions to child indexes through the
 * visible child counts. The clean button starts CleanerCacheService. When that reports completion,
 * CleanerApkService is started for the APKs and empty folders, and the progress bar shows 0–72%
 * for the first phase and 72–100% for the second. Once the totals are in the AdManager, its
 * completion and ad callbacks lead to DoneAdsActivity.
 */
package com.soltanor.cleaner.system.Activity;

import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.soltanor.cleaner.system.Base.BaseChooseScanningActivity;
import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.Service.AdvancedCacheService;
import com.soltanor.cleaner.system.Service.CleanerApkService;
import com.soltanor.cleaner.system.Service.CleanerCacheService;
import com.soltanor.cleaner.system.adapter.JunkGroupAdapter;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.dialog.AccessibilityGuideDialog;
import com.soltanor.cleaner.system.dialog.FolderDetailDialog;
import com.soltanor.cleaner.system.event.CheckedScanItem;
import com.soltanor.cleaner.system.event.PackagePosition;
import com.soltanor.cleaner.system.event.ScanKindCheck;
import com.soltanor.cleaner.system.event.ScanPosition;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.scan.CleanViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChooseScanningJunkActivity extends BaseChooseScanningActivity implements CleanerApkService.CleanActionListener, CleanerCacheService.CacheCleanListener, AdManager.AdListener {
    /**
     * Created or reloaded on each resume; its cleanedSize and isCompleted carry the result of the
     * clean to the ad callbacks and the done screen.
     */
    AdManager adManager;
    private RecyclerView recyclerView;
    private List<AppGroupItem> groups;
    private ArrayList<AppInfo> cacheApps = new ArrayList<>();
    private ArrayList<AppInfo> emptyFolderApps = new ArrayList<>();
    private ArrayList<AppInfo> apkApps = new ArrayList<>();
    /**
     * Placeholder groups that getIconToDisplay replaces with the ones from the Intent; the last
     * argument matches the kind numbers the row events carry (0 cache, 2 empty folders, 3 APKs).
     */
    private AppGroupItem cacheGroup = new AppGroupItem(0L, true, cacheApps, 0);
    private AppGroupItem emptyFolderGroup = new AppGroupItem(0L, true, emptyFolderApps, 2);
    private AppGroupItem apkGroup = new AppGroupItem(0L, true, apkApps, 3);
    private JunkGroupAdapter adapter;
    private ArrayList<AppInfo> selectedCaches;
    private ArrayList<AppInfo> selectedApks;
    /**
     * Visible child counts per group, used as offsets when turning a flat adapter position into a
     * child index; each drops to 0 while its group is collapsed and returns to the list size on
     * expand.
     */
    private int cacheCount;
    private int emptyFolderCount;
    private int apkCount;
    /**
     * The raw empty-folder list from the scan; the group itself shows rows built from it, and this
     * list is what gets sent for deletion and summed for cleaned size.
     */
    private ArrayList<AppInfo> emptyFolders = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * Last progress count reported by a service and the percentage derived from it; both are
     * written on the callback thread and read inside posted runnables.
     */
    private int progressCount = 0;
    private int progressPercent = 0;
    /**
     * Created while the activity is built on the main thread, so runnables posted from service
     * callbacks touch views on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by startClean; onDestroy relies on it to know the cache connection was bound, and back
     * relies on it to know there is a listener to detach.
     */
    private boolean cleanStarted = false;
    /** Whether every cache row was selected when the clean started. */
    private boolean cleanAllCaches = false;
    private boolean advancedBound = false;
    /**
     * Set once the cache phase hands over to the APK service. It decides which listener back
     * detaches, and whether destroy unbinds the APK connection.
     */
    private boolean apkPhase = false;
    private boolean cleanFinished = false;
    private CleanerApkService apkService;
    private CleanerCacheService cacheService;
    private Button btnClean;
    private WhiteListDatabaseHelper whiteListDb;
    /**
     * Binding to the cache service registers this activity for clean callbacks and starts the
     * clean unless the service reports it is already cleaning, so a rebind does not start a second
     * run.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CleanerCacheService.CacheServiceBinder binder = (CleanerCacheService.CacheServiceBinder) service;
            cacheService = binder.getService();
            cacheService.setOnActionCleanListener(ChooseScanningJunkActivity.this);
            if (!cacheService.isCleaning())
                cacheService.cleanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheService.setOnActionCleanListener(null);
            cacheService = null;
        }
    };
    /**
     * Same pattern for the APK phase: register for callbacks, then start cleaning only when the
     * service is idle.
     */
    private ServiceConnection apkConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CleanerApkService.LocalBinder binder = (CleanerApkService.LocalBinder) service;
            apkService = binder.getService();
            apkService.setOnCleanActionListener(ChooseScanningJunkActivity.this);
            if (!apkService.isCleaning())
                apkService.cleanApk();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            apkService.setOnCleanActionListener(null);
            apkService = null;
        }
    };
    private AdvancedCacheService advancedCacheService;
    /**
     * Only holds the service reference so startAdvancedClean can call it; no listener is
     * registered here, and the field stays null until the connection arrives.
     */
    private ServiceConnection advancedConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AdvancedCacheService.LocalBinder binder = (AdvancedCacheService.LocalBinder) iBinder;
            Log.d("ChooseJunkActivity", "bind service listener");
            advancedCacheService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            advancedCacheService = null;
        }
    };

    private void initAd() {
        if (adManager == null) {
            adManager = new AdManager(this, this);
        } else {
            adManager.reloadAd();
        }
    }

    /**
     * Passes the cleaned byte count to the done screen when positive, otherwise a flag saying
     * nothing was cleaned, then closes this screen.
     */
    private void openDoneScreen() {
        Intent intent = new Intent(getApplicationContext(), DoneAdsActivity.class);
        if (getAdManager() != null && getAdManager().cleanedSize > 0)
            intent.putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, getAdManager().cleanedSize);
        else
            intent.putExtra(DoneAdsActivity.EXTRA_NOTHING_CLEANED, true);
        startActivity(intent);
        finish();
    }

    /**
     * Lazily creates the AdManager so callbacks that arrive before onResume still find one.
     */
    private AdManager getAdManager() {
        if (adManager == null) {
            this.initAd();
        }
        return adManager;
    }

    @Override
    public void ADIsClosed() {
        if (getAdManager().isCompleted)
            openDoneScreen();
    }

    @Override
    public void ADLoaded() {
        if (getAdManager().isCompleted)
            getAdManager().showAdd();
    }

    /**
     * Reads the three scanned groups from the Intent by key, rebuilds their rows with icons, and
     * stores the rebuilt lists back in the groups so that adapter, counts and events all work on
     * the same lists. The groups list order (cache, empty folders, APKs) fixes parent indexes 0, 1
     * and 2 used everywhere else.
     */
    public void getIconToDisplay() {
        cacheGroup = (AppGroupItem) getIntent().getSerializableExtra("clean_app_cache");
        apkGroup = (AppGroupItem) getIntent().getSerializableExtra("clean_apk_files");
        emptyFolderGroup = (AppGroupItem) getIntent().getSerializableExtra("clean_empty_folders");

        // The raw folder list is kept before the group's rows are replaced by the icon rows built
        // from it.
        emptyFolders = emptyFolderGroup.getAppScans();

        cacheApps = CleanViewUtils.setIconToApps(getApplicationContext(), cacheGroup);
        emptyFolderApps = CleanViewUtils.setIconToEmptyFolder(getApplicationContext(), emptyFolders);
        apkApps = CleanViewUtils.setIconToApps(getApplicationContext(), apkGroup);

        cacheGroup.setAppScans(cacheApps);
        apkGroup.setAppScans(apkApps);
        emptyFolderGroup.setAppScans(emptyFolderApps);

        groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);

        // All groups start expanded in these counts, so the offsets equal the list sizes.
        cacheCount = cacheApps.size();
        emptyFolderCount = emptyFolderApps.size();
        apkCount = apkApps.size();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_scanning_junk;
    }

    /**
     * Builds the list and buttons and shows the selected totals. The expand and collapse listener
     * keeps the child counts equal to what the list currently shows, because the position
     * arithmetic in the event handlers depends on them.
     */
    public void initDraw() {
        whiteListDb = new WhiteListDatabaseHelper(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new JunkGroupAdapter(this, groups);
        adapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @Override
            public void onListItemExpanded(int position) {
                if (position == 0) {
                    cacheCount = cacheApps.size();
                } else if (position == 1) {
                    emptyFolderCount = emptyFolderApps.size();
                } else if (position == 2) {
                    apkCount = apkApps.size();
                }
            }

            @Override
            public void onListItemCollapsed(int position) {
                if (position == 0) {
                    cacheCount = 0;
                } else if (position == 1) {
                    emptyFolderCount = 0;
                } else if (position == 2) {
                    apkCount = 0;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        CleanViewUtils.setCleanBtnBehaviorWhenScroll(recyclerView, this);

        btnClean = (Button) findViewById(R.id.btnClean);
        btnClean.setOnClickListener(cleanListener);

        progressBar = (ProgressBar) findViewById(R.id.progressBar_Cleaning);
        percentText = (TextView) findViewById(R.id.percent_cleaning);

        CleanViewUtils.changeTextSizeSuggestedClean(this, groups);
        CleanViewUtils.changeTextSizeChoosingTotal(this, cacheGroup, emptyFolderGroup, apkGroup);

        // The advanced clean button appears only from Android M and only when the cache entry can
        // be found in system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (SystemUtils.canFindStringCacheInSetting(getApplicationContext())) {
                findViewById(R.id.btn_powerful_junk_clean).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.btn_powerful_junk_clean)).setOnClickListener(advancedCleanListener);
            }
        // With nothing suggested to clean, the AdManager is marked completed at once, so the ad
        // callbacks take the user straight to the done screen.
        if (CleanViewUtils.computeSizeCleanSuggested(cacheGroup, emptyFolderGroup, apkGroup) == 0)
            getAdManager().completed();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                PreferenceKeys.CLEAN_SETTING_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            String uriKey = treeUri.toString();

            editor.putString(PreferenceKeys.URI_KEY, uriKey);
            editor.putBoolean(PreferenceKeys.TAKE_PERSISTABLE_URI_PERMISSION_KEY, true);
            editor.apply();

            // persist read and write permissions
            int takeFlags = data.getFlags();
            // Only the read and write grant bits of the returned flags are kept, since those are
            // the only ones takePersistableUriPermission accepts.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
    }

    @Subscribe
    public void onAddWhiteListEvent(PackagePosition event) {
        if (!whiteListDb.isIn(event.getPackageName())) {
            Log.d("ChooseJunkActivity", event.getPackageName() + " add to white list, position: " + event.getPosition());
            whiteListDb.insertApp(new WhiteListApp(event.getPackageName()));
            // Cache children follow parent row 0 directly, so flat position 1 is child 0 (position
            // 4 → child 3).
            int childPosition = event.getPosition() - 1;
            // Unticking before removal lets CleanViewUtils subtract the row from the group's
            // selected size while the row is still in the list.
            CleanViewUtils.unCheckItem(cacheApps, childPosition, cacheGroup, getApplicationContext());
            cacheApps.remove(childPosition);
            // The visible count is reset to the new size, which leaves later positions one lower
            // so the empty-folder and APK offsets stay correct.
            cacheCount = cacheApps.size();
            cacheGroup.setAppScans(cacheApps);
            groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
            adapter.notifyChildItemRemoved(0, childPosition);
            adapter.notifyParentItemChanged(0);
            CleanViewUtils.changeTextSizeSuggestedClean(this, groups);
            CleanViewUtils.changeTextSizeChoosingTotal(this, cacheGroup, emptyFolderGroup, apkGroup);
        }
    }

    @Subscribe
    public void onAppScanCheckboxEvent(CheckedScanItem event) {
        int childPosition;
        switch (event.getAppScanKind()) {
            case 2:
                childPosition = event.getPosition() - 2 - cacheCount;
                if (event.isCheck())
                    CleanViewUtils.checkItem(emptyFolderApps, childPosition, emptyFolderGroup);
                else
                    CleanViewUtils.unCheckItem(emptyFolderApps, childPosition, emptyFolderGroup, getApplicationContext());
                // Event kinds 0, 2 and 3 map to adapter parents 0, 1 and 2, so both the changed
                // child and its parent header are refreshed.
                adapter.notifyChildItemChanged(1, childPosition);
                adapter.notifyParentItemChanged(1);
                break;
            case 3:
                childPosition = event.getPosition() - 3 - cacheCount - emptyFolderCount;
                if (event.isCheck())
                    CleanViewUtils.checkItem(apkApps, childPosition, apkGroup);
                else
                    CleanViewUtils.unCheckItem(apkApps, childPosition, apkGroup, getApplicationContext());
                adapter.notifyChildItemChanged(2, childPosition);
                adapter.notifyParentItemChanged(2);
                break;
            case 0:
                childPosition = event.getPosition() - 1;
                if (event.isCheck())
                    CleanViewUtils.checkItem(cacheApps, childPosition, cacheGroup);
                else
                    CleanViewUtils.unCheckItem(cacheApps, childPosition, cacheGroup, getApplicationContext());
                adapter.notifyChildItemChanged(0, childPosition);
                adapter.notifyParentItemChanged(0);
                break;
            default:
                break;
        }
        groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
        CleanViewUtils.changeTextSizeChoosingTotal(this, cacheGroup, emptyFolderGroup, apkGroup);
    }

    @Subscribe
    public void onAppScanClickEvent(ScanPosition event) {
        int childPosition;
        AppInfo mAppInfo;
        switch (event.getAppScanKind()) {
            case 2:
                childPosition = event.getPosition() - 2 - cacheCount;
                // The first empty-folder row opens a dialog listing the whole raw folder list
                // rather than one entry.
                if (childPosition == 0)
                    CleanViewUtils.showEmptyFoldersDialog(this, emptyFolders);
                break;
            case 3:
                childPosition = event.getPosition() - 3 - cacheCount - emptyFolderCount;
                mAppInfo = apkApps.get(childPosition);
                // An APK row's package name is used as its file path here, so its last-modified
                // time is read from that file before the detail dialog opens.
                mAppInfo.setFileType(getString(R.string.file_type_apk));
                mAppInfo.setLastModify(new File(mAppInfo.getPackageName()).lastModified());
                new FolderDetailDialog(this, mAppInfo).show();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppScanKindCheckboxEvent(ScanKindCheck event) {
        switch (event.getAppScanKind()) {
            case 2:
                if (event.isChecked())
                    CleanViewUtils.checkList(emptyFolderApps, emptyFolderGroup);
                else
                    CleanViewUtils.unCheckList(emptyFolderApps, emptyFolderGroup);
                for (int i = 0; i < emptyFolderGroup.getAppScans().size(); i++)
                    adapter.notifyChildItemChanged(1, i);
                adapter.notifyParentItemChanged(1);
                break;
            case 3:
                if (event.isChecked())
                    CleanViewUtils.checkList(apkApps, apkGroup);
                else
                    CleanViewUtils.unCheckList(apkApps, apkGroup);
                for (int i = 0; i < apkGroup.getAppScans().size(); i++)
                    adapter.notifyChildItemChanged(2, i);
                adapter.notifyParentItemChanged(2);
                break;
            case 0:
                if (event.isChecked())
                    CleanViewUtils.checkList(cacheApps, cacheGroup);
                else
                    CleanViewUtils.unCheckList(cacheApps, cacheGroup);
                for (int i = 0; i < cacheGroup.getAppScans().size(); i++)
                    adapter.notifyChildItemChanged(0, i);
                adapter.notifyParentItemChanged(0);
                break;
            default:
                break;
        }
        groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
        CleanViewUtils.changeTextSizeChoosingTotal(this, cacheGroup, emptyFolderGroup, apkGroup);
    }

    @Override
    public void onBackPressed() {
        if (!AdvancedCacheService.cleaning) {
            Log.d("ChooseJunkActivity", "back press, stop service");
            AdvancedCacheService.needShowDone = false;
            stopService(new Intent(this, AdvancedCacheService.class));
        }
        // Before the APK phase the cache service gets its scan listener cleared; during an
        // unfinished APK phase the APK service does. The NullPointerException catch covers back
        // being pressed before the service connection arrived.
        if (cleanStarted) {
            try {
                if (!apkPhase) {
                    cacheService.setOnActionScanListener(null);
                    cacheService = null;
                } else if (!cleanFinished) {
                    apkService.setOnScanActionListener(null);
                    apkService = null;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Back is passed to the superclass before finish(), which is then called as well.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCleanApkCompleted(Context context, boolean isSuccessful) {
        progressPercent = 100;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CleanViewUtils.setProgressCleaning(progressPercent, progressBar, percentText);
                if (emptyFolderApps.get(0).isClean()) {
                    emptyFolderGroup.getAppScans().remove(0);
                    groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
                    adapter.notifyChildItemRemoved(1, 0);
                }
            }
        });
        // After a one-second delay the cleaned total is the sum of the selected caches, the
        // selected APKs and the raw empty-folder list. Marking the AdManager completed then lets
        // ADLoaded or ADIsClosed carry on to the done screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAdManager().cleanedSize = CleanViewUtils.computeListSizeClean(selectedCaches) +
                        CleanViewUtils.computeListSizeClean(selectedApks) +
                        CleanViewUtils.computeListSizeClean(emptyFolders);
                getAdManager().completed();
            }
        }, 1000);
    }

    @Override
    public void onCleanApkProgressUpdated(Context context, String packageName, String progress, String type) {
        progressCount = Integer.parseInt(progress);
        // The total counts every raw empty folder even when the folder row was not ticked and so
        // the folders were not sent.
        int totalFile = selectedApks.size() + emptyFolders.size();
        if (progressCount > totalFile)
            progressCount = totalFile;
        double percent = (float) progressCount / totalFile * 100;
        progressPercent = (int) (percent * 0.28) + 72;
        handler.post(new Runnable() {
            @Override
            public void run() {
                CleanViewUtils.setProgressCleaning(progressPercent, progressBar, percentText);

                // Type "3" is the APK kind; the first APK row with the reported path is removed
                // from parent 2 with its index.
                if (type.equals("3")) {
                    for (int i = 0; i < apkGroup.getAppScans().size(); i++)
                        if (apkGroup.getAppScans().get(i).getPackageName().equals(packageName)) {
                            apkGroup.getAppScans().remove(i);
                            groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
                            adapter.notifyChildItemRemoved(2, i);
                            break;
                        }
                }
            }
        });
    }

    @Override
    public void onCleanApkStarted(Context context) {

    }

    @Override
    public void onCleanCacheCompleted(Context context, boolean succeeded) {
        //Remove clean item
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When every cache row was selected, the group is emptied one head row at a time,
                // notifying index 0 each time. Progress updates have already removed cleaned rows,
                // so this is decided from the selection taken when the clean started.
                if (cleanAllCaches) {
                    while (cacheGroup.getAppScans().size() != 0) {
                        cacheGroup.getAppScans().remove(0);
                        adapter.notifyChildItemRemoved(0, 0);
                    }
                } else {
                    // With a partial selection, each selected package's first remaining match is
                    // removed; rows already dropped by progress updates simply find no match.
                    for (AppInfo mAppInfo : selectedCaches) {
                        for (int i = 0; i < cacheGroup.getAppScans().size(); i++)
                            if (mAppInfo.getPackageName().equals(cacheGroup.getAppScans().get(i).getPackageName())) {
                                cacheGroup.getAppScans().remove(i);
                                adapter.notifyChildItemRemoved(0, i);
                                break;
                            }
                    }
                }
                groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
            }
        });
        Intent intent = new Intent(getApplicationContext(), CleanerApkService.class);
        selectedApks = new ArrayList<>();
        for (AppInfo mAppInfo : apkApps) {
            if (mAppInfo.isClean()) {
                // Icons are cleared on the selected APK rows before the list is put into the
                // Intent, as startClean does for caches.
                mAppInfo.setIcon(null);
                selectedApks.add(mAppInfo);
            }
        }
        // Row 0 of the empty-folder group stands for the whole folder list, so its tick alone
        // decides whether the folders are sent.
        if (emptyFolderApps.get(0).isClean())
            intent.putExtra("clean_empty_folders", emptyFolders);
        intent.putExtra("clean_apk_files", selectedApks);
        // The service is started and then bound to the application context, so it keeps running
        // even if this activity's bind goes away.
        getApplicationContext().startService(intent);
        getApplication().bindService(intent, apkConnection, Context.BIND_AUTO_CREATE);
        // From here on, back detaches the APK listener instead of the cache one, and destroy
        // unbinds the APK connection too.
        apkPhase = true;
    }

    @Override
    public void onCleanCacheProgressUpdated(Context context, String packageName, String progress) {
        progressCount = Integer.parseInt(progress);
        if (progressCount > selectedCaches.size())
            progressCount = selectedCaches.size();
        // The float cast avoids integer division. With nothing selected the divisor is 0, and the
        // resulting NaN or infinity is narrowed by the int cast.
        double percent = (float) progressCount / selectedCaches.size() * 100;
        progressPercent = (int) (percent * 0.72);
        handler.post(new Runnable() {
            @Override
            public void run() {
                CleanViewUtils.setProgressCleaning(progressPercent, progressBar, percentText);
                for (int i = 0; i < cacheApps.size(); i++)
                    if (cacheApps.get(i).getPackageName().equals(packageName)) {
                        cacheGroup.getAppScans().remove(i);
                        groups = Arrays.asList(cacheGroup, emptyFolderGroup, apkGroup);
                        adapter.notifyChildItemRemoved(0, i);
                        break;
                    }
            }
        });
    }

    @Override
    public void onCleanCacheStarted(Context context) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Analytics failures are caught so they cannot block the screen from opening.
            Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Junk Clean").putCustomAttribute("Clean Junk File", 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        getIconToDisplay();
        initDraw();
        SystemUtils.checkPermissionStorage(this, 2);
    }

    @Override
    protected void onDestroy() {
        // Unbinds every connection this screen bound.
        if (cleanStarted)
            getApplication().unbindService(cacheConnection);
        if (apkPhase)
            getApplication().unbindService(apkConnection);
        if (advancedBound)
            getApplication().unbindService(advancedConnection);
        if (!AdvancedCacheService.cleaning) {
            Log.d("ChooseJunkActivity", "calling on destroy, stop service");
            AdvancedCacheService.needShowDone = false;
            stopService(new Intent(this, AdvancedCacheService.class));
        }
        stopService(new Intent(this, CleanerCacheService.class));
        stopService(new Intent(this, CleanerApkService.class));
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    SystemUtils.checkTheSDCardPath(this);
        }
    }

    @Override
    protected void onResume() {
        Log.d("ChooseJunkActivity", "Calling on resume");
        super.onResume();
        initAd();
        // Bind flag 0 does not create the service, so it is started first. The bind is made on the
        // first resume and stays until onDestroy.
        getApplication().startService(new Intent(this, AdvancedCacheService.class));
        if (!advancedBound) {
            getApplication().bindService(new Intent(this, AdvancedCacheService.class), advancedConnection, 0);
            advancedBound = true;
        }
        // If an advanced clean is still running when the user comes back, a BROADCAST_BACK intent
        // is sent.
        if (AdvancedCacheService.cleaning) {
            Log.d("ChooseJunkActivity", "Back button pressed");
            sendBroadcast(new Intent().setAction("BROADCAST_BACK"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    View.OnClickListener advancedCleanListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAdvancedClean();
                }
            };

    View.OnClickListener cleanListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startClean();
                }
            };

    /**
     * Builds selectedCaches from new AppInfo objects that hold only package name and clean size.
     * On Android M and later it then needs overlay permission, then accessibility. With both, it
     * uses the advanced service when the settings cache entry can be found, and otherwise falls
     * back to startClean. Without accessibility it shows a bottom sheet asking the user to enable
     * it.
     */
    public void startAdvancedClean() {
        selectedCaches = new ArrayList<>();
        for (int i = 0; i < cacheApps.size(); i++) {
            AppInfo mAppInfo = cacheApps.get(i);
            if (mAppInfo.isClean())
                selectedCaches.add(new AppInfo(mAppInfo.getPackageName(), mAppInfo.getCleanSize()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
                // Without overlay permission the user is sent to this app's overlay settings page
                // and nothing is cleaned on this tap.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } else {
                if (SystemUtils.isAccessibilitySettingsOn(getApplicationContext())) {
                    if (SystemUtils.canFindStringCacheInSetting(getApplicationContext()))
                        advancedCacheService.startAdvancedCleanCache(selectedCaches, this);
                    else
                        startClean();
                } else {
                    View bottomSheet = getLayoutInflater().inflate(R.layout.dialog_accessibility, null);
                    final Dialog dialog = new BottomSheetDialog(this);
                    dialog.setContentView(bottomSheet);

                    TextView btnNotNow = (TextView) dialog.findViewById(R.id.btn_not_now);
                    TextView btnEnable = (TextView) dialog.findViewById(R.id.btn_enable);
                    TextView tvContent = (TextView) dialog.findViewById(R.id.tv_decription);
                    tvContent.setText(getString(R.string.enable_accessibility_cache_contain));

                    btnEnable.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            // The guide dialog is shown over the screen after the accessibility
                            // settings are opened.
                            new AccessibilityGuideDialog(ChooseScanningJunkActivity.this).show();
                        }
                    });

                    btnNotNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    BottomSheetBehavior mBottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheet.getParent());
                    // A large peek height makes the bottom sheet open fully.
                    mBottomSheetBehavior.setPeekHeight(2000);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Starts the cache phase. The ticked cache rows go to CleanerCacheService with a flag saying
     * whether every row was ticked, the service is started and bound, and the clean button frame
     * is swapped for the progress frame.
     */
    public void startClean() {
        cleanStarted = true;
        // A 250 ms remove animation is set here so rows removed by the progress callbacks slide
        // out.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.getItemAnimator().setRemoveDuration(250);
        Intent intent = new Intent(getApplicationContext(), CleanerCacheService.class);
        selectedCaches = new ArrayList<>();
        for (AppInfo mAppInfo : cacheApps) {
            Log.d("ChooseJunkActivity", "List cache : " + mAppInfo.getAppName());
            if (mAppInfo.isClean()) {
                // Icons are cleared on the selected rows before the list is put into the Intent.
                mAppInfo.setIcon(null);
                selectedCaches.add(mAppInfo);
            }
        }
        intent.putExtra("clean_app_cache", selectedCaches);
        cleanAllCaches = selectedCaches.size() == cacheApps.size();
        intent.putExtra("clean_all_app_cache", cleanAllCaches);
        getApplicationContext().startService(intent);
        getApplication().bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);

        final Animation showAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_show);
        Animation hideAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_hide);
        hideAnim.setDuration(250);
        showAnim.setDuration(250);
        // The progress frame is shown only when the button's hide animation ends, so the two never
        // show together; both animations run for 250 ms.
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.frame_btn_clean).setVisibility(View.GONE);
                findViewById(R.id.frame_progressbar_cleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.frame_progressbar_cleaning).startAnimation(showAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.frame_btn_clean).startAnimation(hideAnim);
    }
}
