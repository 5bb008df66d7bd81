/*
 * Scans running apps through CleanerMemoryService, lists them as one checkable group, and frees
 * the checked ones, then opens DoneAdsActivity once the ad flow finishes. onCreate throttles
 * repeat boosts with a timestamp kept in SharedPreferences; otherwise it binds
 * memoryScanConnection, whose scan callbacks fill appScanList and then run getIconToDisplay before
 * initDraw. EventBus events, delivered only between onStart and onStop, update checks and the
 * white list. startBoost chooses between the accessibility-driven AdvancedBoosterService and
 * boostNormal. Cleaning callbacks drive the progress bar and then hand totalCleanSize to the
 * AdManager, whose ADLoaded and ADIsClosed callbacks act only after completed() has been called.
 */
package com.soltanor.cleaner.system.Activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.soltanor.cleaner.system.Base.BaseChooseScanningActivity;
import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.Service.AdvancedBoosterService;
import com.soltanor.cleaner.system.Service.CleanerMemoryService;
import com.soltanor.cleaner.system.adapter.BoostAdapter;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.dialog.AccessibilityGuideDialog;
import com.soltanor.cleaner.system.event.CheckedScanItem;
import com.soltanor.cleaner.system.event.CloseFlag;
import com.soltanor.cleaner.system.event.PackagePosition;
import com.soltanor.cleaner.system.event.ScanKindCheck;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.alarm.AppItemFilter;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.scan.CleanViewUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives scan and clean progress from CleanerMemoryService through the two listener interfaces,
 * and ad state from AdManager.
 */
public class ChooseScanningBoostActivity extends BaseChooseScanningActivity implements CleanerMemoryService.MemoryCleanListener, CleanerMemoryService.MemoryScanListener, AdManager.AdListener {
    public static String TAG = "ChooseScanBoostActivity";
    AdManager adManager;
    /**
     * Both memoryScanConnection and memoryCleanConnection write this field, so it holds whichever
     * service binding connected last.
     */
    private CleanerMemoryService cleanerService;
    /**
     * Built fresh by each startBoost call. It is read by boostNormal, accessibilityReceiver and
     * onCleanMemoryUpdated, so it must be set before any boost path runs.
     */
    private ArrayList<AppInfo> selectedApps;
    private List<AppGroupItem> boostItems;
    private BoostAdapter adapter;
    private AdvancedBoosterService boosterService;

    /**
     * Running sum of the positive scannedSize values reported during the scan. It is shown while
     * scanning and later stored as the group's cleanKindSize.
     */
    private long totalSuggestedSize;
    /**
     * Recomputed from the checked items by changeTextSizeChoosingTotal. onCleanMemoryCompleted
     * passes it to the AdManager as the cleaned size.
     */
    private long totalCleanSize;

    private WhiteListDatabaseHelper whiteListHelper;
    private RecyclerView recyclerView;
    private boolean canExit = true;

    private boolean isScanning = false;
    private boolean isBoosting = false;
    /**
     * Set only by boostNormal. It also tells onDestroy that memoryCleanConnection was bound.
     */
    private boolean isNormalBoost = false;
    private boolean isScanBound = false;
    private boolean isBoosterBound = false;

    private ArrayList<AppInfo> appScanList = new ArrayList<>();
    /**
     * The group starts out wrapping this same list. Because appScanList is later reassigned, each
     * reassignment is pushed back with setAppScans.
     */
    private AppGroupItem appScanGroup = new AppGroupItem(0, true, appScanList, 4);
    private SharedPreferences prefs = null;

    /**
     * Index of the ad slot inside appScanList. It only matters while isAdsAdded is true.
     */
    private int adPosition = 0;
    private boolean isAdsAdded = false;
    private boolean isIconLoaded = false;

    private ServiceConnection memoryScanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cleanerService = ((CleanerMemoryService.MemoryServiceBinder) service).getService();
            cleanerService.setOnActionScanListener(ChooseScanningBoostActivity.this);
            // A rebind to a service that is already scanning just attaches the listener instead of
            // starting a second scan.
            if (!cleanerService.isScanning()) {
                cleanerService.scanRunProcess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Catches the case where the field was already cleared, for example by onBackPressed
            // setting it to null.
            try {
                cleanerService.setOnActionScanListener(null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            cleanerService = null;
        }
    };

    private ServiceConnection memoryCleanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cleanerService = ((CleanerMemoryService.MemoryServiceBinder) service).getService();
            cleanerService.setOnActionCleanListener(ChooseScanningBoostActivity.this);
            // As with scanning, cleaning is started only if the service is not already cleaning,
            // so the selected apps are processed once.
            if (!cleanerService.isCleaning()) {
                cleanerService.cleanAllProcess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                cleanerService.setOnActionCleanListener(null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            cleanerService = null;
        }
    };
    private ServiceConnection boosterConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AdvancedBoosterService.ServiceBinder serviceBinder = (AdvancedBoosterService.ServiceBinder) service;
            Log.d(TAG, "bind service listener");
            // Stays null until this connection completes. startBoost and accessibilityReceiver
            // catch the resulting NullPointerException instead of checking for it.
            boosterService = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boosterService = null;
            // A lost booster service also ends this activity's boosting state.
            isBoosting = false;
        }
    };

    View.OnClickListener boostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startBoost();
        }
    };

    private BroadcastReceiver accessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Registered only after the user taps enable in the accessibility dialog. On the
                // "BROADCAST_ALLOW_ACCESSIBILITY" action it adds the service's window overlay, and
                // it starts the advanced boost only when the SHOULD_BOOST extra is true.
                canExit = false;
                isBoosting = true;
                boosterService.addViewInWindowManager();
                if (intent.getBooleanExtra("SHOULD_BOOST", false))
                    boosterService.startAdvancedBoost(selectedApps, ChooseScanningBoostActivity.this);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    private void loadAd() {
        // The first call, from the first onResume, creates the manager with this activity as
        // listener. Every later resume reloads the ad on the existing manager.
        if (adManager == null) {
            adManager = new AdManager(this, this);
        } else {
            adManager.reloadAd();
        }
    }

    private void openDoneActivity() {
        Intent doneAdsIntent = new Intent(getApplicationContext(), DoneAdsActivity.class);
        // When onCreate opens this screen during the throttle window, onResume has not yet run, so
        // adManager is still null and the nothing-cleaned flag is sent instead of a size.
        if (adManager != null && adManager.cleanedSize >= 0) {
            doneAdsIntent.putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, adManager.cleanedSize);
        } else {
            doneAdsIntent.putExtra(DoneAdsActivity.EXTRA_NOTHING_CLEANED, true);
        }
        startActivity(doneAdsIntent);
        finish();
    }

    @Override
    public void ADIsClosed() {
        // Ad callbacks can arrive before cleaning ends. Only after completed() has been called
        // does closing the ad lead to the done screen.
        if (adManager.isCompleted) {
            openDoneActivity();
        }
    }

    @Override
    public void ADLoaded() {
        // A loaded ad is shown only once cleaning has been marked completed. Earlier loads are
        // kept without display.
        if (adManager.isCompleted) {
            adManager.showAdd();
        }
    }

    public void boostNormal() {
        // Normal boost path: starts CleanerMemoryService with the selected apps, then binds it so
        // memoryCleanConnection can attach the clean listener and begin cleaning.
        canExit = false;
        isNormalBoost = true;
        isBoosting = true;

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.getItemAnimator().setRemoveDuration(250);

        Intent cleanerIntent = new Intent(getApplicationContext(), CleanerMemoryService.class);
        cleanerIntent.putExtra("clean_app_memory", selectedApps);
        // True only when every scanned entry is selected. For example, 5 scanned with 5 checked
        // gives true, while 5 scanned with 4 checked gives false.
        cleanerIntent.putExtra("clean_all_app", selectedApps.size() == appScanList.size());

        getApplicationContext().startService(cleanerIntent);

        // BIND_AUTO_CREATE together with the startService call above keeps the service alive
        // across the bind. onDestroy unbinds it because isNormalBoost is now true.
        getApplication().bindService(cleanerIntent, memoryCleanConnection, Context.BIND_AUTO_CREATE);

        final Animation animLlCleaning = AnimationUtils.loadAnimation(getApplication(),
                R.anim.btn_clean_show);
        Animation animBtnCleanOut = AnimationUtils.loadAnimation(getApplication(), R.anim.btn_clean_hide);
        animBtnCleanOut.setDuration(250);
        animLlCleaning.setDuration(250);
        // The progress frame is swapped in only after the clean button's hide animation ends, so
        // the two never show at the same time.
        animBtnCleanOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.frame_btn_clean).setVisibility(View.GONE);
                findViewById(R.id.frame_progressbar_cleaning).setVisibility(View.VISIBLE);
                findViewById(R.id.frame_progressbar_cleaning).startAnimation(animLlCleaning);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });
        findViewById(R.id.frame_btn_clean).startAnimation(animBtnCleanOut);
    }

    public void changeTextSizeChoosingTotal() {
        // Sums the checked items' clean sizes. The button label becomes the btn_boost string
        // followed directly by the formatted size.
        totalCleanSize = CleanViewUtils.computeListSizeClean(appScanGroup.getAppScans());
        TextView sizeChoosing = (TextView) findViewById(R.id.sizeChooseScanning);
        sizeChoosing.setText(FileUtils.convertFileSize(totalCleanSize));
        TextView txtClean = (TextView) findViewById(R.id.txtClean);
        txtClean.setText(getResources().getString(R.string.btn_boost) + FileUtils.convertFileSize(totalCleanSize));
    }

    public void getIconToDisplay() {
        isIconLoaded = true;

        // isIconLoaded was just set, so the ad slot is never inserted here
        if (!isIconLoaded && (prefs.getInt(PreferenceKeys.APP_ADS_KEY, 0) < PreferenceKeys.MAX_APP_ADS_CLICKS)) {
            Log.d(TAG, prefs.getInt(PreferenceKeys.APP_ADS_KEY, 0) + " time click ads");
            isAdsAdded = true;
            if (appScanList.size() <= 8) {
                adPosition = appScanList.size() / 2;
            }
            if (appScanList.size() < 3) {
                adPosition = appScanList.size();
            }
            if (appScanList.size() > 8) {
                adPosition = 4;
            }
            AppInfo adsInfo = new AppInfo("ads_app");
            adsInfo.setAppScanKind(5);
            appScanList.add(adPosition, adsInfo);
            Log.d(TAG, "add position app ads " + adPosition);
        }
        // After any optional ad slot, the group is marked not cleanAll if at least one entry is
        // unchecked. The list is then replaced by the icon-filled one returned by setIconToApps.
        appScanGroup.setAppScans(appScanList);

        for (AppInfo appScanInfo : appScanList) {
            if (!appScanInfo.isClean()) {
                appScanGroup.setCleanAll(false);
                break;
            }
        }
        appScanGroup.setCleanKindSize(totalSuggestedSize);
        appScanList = CleanViewUtils.setIconToApps(getApplicationContext(), appScanGroup);
        appScanGroup.setAppScans(appScanList);
        // Arrays.asList yields a fixed-size one-element list. Code here only reassigns it and
        // never adds or removes groups.
        boostItems = Arrays.asList(
                appScanGroup
        );
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_choose_scanning_boost;
    }

    /*
        Draw view
     */
    public void initDraw() {

        // Must run after getIconToDisplay, because the adapter is built from boostItems, which
        // that method assigns.
        whiteListHelper = new WhiteListDatabaseHelper(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new BoostAdapter(this, boostItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        findViewById(R.id.frame_btn_clean).setVisibility(View.VISIBLE);
        CleanViewUtils.setCleanBtnBehaviorWhenScroll(recyclerView, this);

        CleanViewUtils.changeTextSizeSuggestedBoost(this, boostItems);
        changeTextSizeChoosingTotal();

        Button btnBoost = (Button) findViewById(R.id.btnClean);
        btnBoost.setOnClickListener(boostClickListener);

        /*
            in case there are no apps in list, open doneActivity
         */
        if (appScanList.size() == 0 || (appScanList.size() == 1 && isAdsAdded)) {
            // An empty scan, or one whose only entry is the ad slot, leaves nothing to boost, so
            // the done screen opens at once.
            canExit = false;
            openDoneActivity();
        }
    }

    @Subscribe
    public void onAddWhiteListEvent(PackagePosition packagePosition) {
        // A package already on the white list is ignored, so duplicate events change nothing.
        if (!whiteListHelper.isIn(packagePosition.getPackageName())) {
            Log.d(TAG, packagePosition.getPackageName() + " add to white list, position: " + packagePosition.getPosition());
            whiteListHelper.insertApp(new WhiteListApp(packagePosition.getPackageName()));

            // Event positions are one greater than the child index used for appScanList and
            // notifyChildItemRemoved(0, ...). For example, position 3 maps to child 2.
            int realPos = packagePosition.getPosition() - 1;
            // The item is unchecked before removal so the group's check state and totals no longer
            // count it.
            CleanViewUtils.uncheckItemBoost(appScanList, realPos, appScanGroup, getApplicationContext());
            appScanList.remove(realPos);
            appScanGroup.setAppScans(appScanList);
            boostItems = Arrays.asList(
                    appScanGroup
            );
            adapter.notifyChildItemRemoved(0, realPos);
            adapter.notifyParentItemChanged(0);
            CleanViewUtils.changeTextSizeSuggestedBoost(this, boostItems);
            changeTextSizeChoosingTotal();
        }
    }

    @Subscribe
    public void onAppScanAdsCloseEvent(CloseFlag isClose) {
        if (isClose.isClickedClose()) {
            // Removes the ad slot. Resetting adPosition and isAdsAdded below stops startBoost from
            // skipping an index.
            appScanList.remove(adPosition);
            appScanGroup.setAppScans(appScanList);
            boostItems = Arrays.asList(
                    appScanGroup
            );
            adapter.notifyChildItemRemoved(0, adPosition);
            adapter.notifyDataSetChanged();
            adPosition = 0;
            isAdsAdded = false;
        }
    }

    @Subscribe
    public void onAppScanCheckboxEvent(CheckedScanItem checkedScanItem) {
        // Same one-based offset as the white-list event: adapter position 2 updates appScanList
        // index 1.
        int realPos = checkedScanItem.getPosition() - 1;
        if (checkedScanItem.isCheck()) {
            CleanViewUtils.checkItem(appScanList, realPos, appScanGroup);
        } else {
            CleanViewUtils.uncheckItemBoost(appScanList, realPos, appScanGroup, getApplicationContext());
        }
        // Only the changed child and the group header are redrawn. Other rows keep their state.
        adapter.notifyChildItemChanged(0, realPos);
        adapter.notifyParentItemChanged(0);

        boostItems = Arrays.asList(
                appScanGroup
        );
        changeTextSizeChoosingTotal();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppScanKindCheckboxEvent(ScanKindCheck scanKindCheck) {
        if (scanKindCheck.isChecked()) {
            CleanViewUtils.checkList(appScanList, appScanGroup);
        } else {
            CleanViewUtils.unCheckList(appScanList, appScanGroup);
        }

        // Checking the whole group changes every child, so each child row and then the header are
        // refreshed.
        for (int i = 0; i < appScanGroup.getAppScans().size(); i++) {
            adapter.notifyChildItemChanged(0, i);
        }
        adapter.notifyParentItemChanged(0);
        boostItems = Arrays.asList(
                appScanGroup
        );
        changeTextSizeChoosingTotal();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. The service cleanup below still executes
        // afterwards in the same call.
        super.onBackPressed();
        // The static flag is read so the booster service stays up while an advanced boost is
        // running.
        if (!AdvancedBoosterService.isBoosting) {
            Log.d(TAG, "back press, stop service");
            AdvancedBoosterService.keepActivity = false;
            stopService(new Intent(this, AdvancedBoosterService.class));
        }
        // During a scan or boost the scan listener is detached so the service stops calling back
        // into this activity.
        if (isScanning | isBoosting) {
            try {
                cleanerService.setOnActionScanListener(null);
                cleanerService = null;
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCleanMemoryCompleted(Context context, long totalMemoryFreedSize) {

        // The boost time is stored first, so onCreate's throttle applies to the next launch even
        // if this screen closes early.
        writeTimeBoostToSharedPreference();
        isBoosting = false;

        // new Handler() posts to the Looper of the thread calling this method, so the progress and
        // list updates run after this callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CleanViewUtils.setProgressCleaning(100, (ProgressBar) findViewById(R.id.progressBar_boosting),
                        (TextView) findViewById(R.id.percent_boosting));
                // Removes every entry still marked clean, for example entries that no per-package
                // update removed.
                for (int j = 0; j < appScanGroup.getAppScans().size(); j++) {
                    if (appScanGroup.getAppScans().get(j).isClean()) {
                        appScanGroup.getAppScans().remove(j);
                        adapter.notifyChildItemRemoved(0, j);
                        // the next item has shifted into this index
                        j--;
                    }
                }
                boostItems = Arrays.asList(
                        appScanGroup
                );
            }
        });

        // The one-second delay lets the 100% progress and the row removals show before the
        // AdManager is told cleaning finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adManager.cleanedSize = totalCleanSize;
                adManager.completed();
            }
        }, 1000);
    }

    @Override
    public void onCleanMemoryStarted(Context context) {

    }

    @Override
    public void onCleanMemoryUpdated(Context context, final String packageName, String numberPackageClean) {
        // Clamps the reported count to the selection size. With 4 selected, a report of "6" is
        // treated as 4, which gives 100%.
        int currentAppClean = Integer.parseInt(numberPackageClean);
        if (currentAppClean > selectedApps.size())
            currentAppClean = selectedApps.size();

        // Percentage as a float ratio truncated to int. With 3 of 4 apps cleaned this gives
        // (3/4)*100 = 75. With no apps selected, 0f/0 is NaN and the int cast gives 0.
        final int progress = (int) ((float) currentAppClean / selectedApps.size() * 100);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                CleanViewUtils.setProgressCleaning(progress, (ProgressBar) findViewById(R.id.progressBar_boosting),
                        (TextView) findViewById(R.id.percent_boosting));
                for (int j = 0; j < appScanGroup.getAppScans().size(); j++) {
                    // Only the first entry with a matching package name is removed, and the break
                    // stops the loop before indexes shift.
                    if (appScanGroup.getAppScans().get(j).getPackageName().equals(packageName)) {
                        appScanGroup.getAppScans().remove(j);
                        boostItems = Arrays.asList(
                                appScanGroup
                        );
                        adapter.notifyChildItemRemoved(0, j);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Calling on create");
        super.onCreate(savedInstanceState);
        try {
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("Boost Device")
                    .putCustomAttribute("Boost Phone", 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs = getApplicationContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // A missing key defaults to 0, so on a first launch the elapsed time is large and the scan
        // proceeds.
        long lastTimeBoost = prefs.getLong(PreferenceKeys.TIME_BOOST_KEY, 0);
        long timeFromLastBoost = System.currentTimeMillis() - lastTimeBoost;
        // Inside the interval the scan is skipped entirely and the done screen opens with no
        // service bound.
        if (timeFromLastBoost < PreferenceKeys.TIME_BOOST_INTERVAL) {
            Log.d(TAG, "Just boost in 5 minutes");
            canExit = false;
            openDoneActivity();
        } else {
            // isScanBound is set only on this path, so onDestroy unbinds memoryScanConnection only
            // when this bind was made.
            getApplication().bindService(new Intent(this, CleanerMemoryService.class), memoryScanConnection, Context.BIND_AUTO_CREATE);
            isScanBound = true;
        }
    }

    @Override
    public void onDestroy() {
        canExit = false;
        try {
            // unregisterReceiver throws when the receiver was never registered, which happens when
            // the user never tapped enable. That exception is swallowed here.
            unregisterReceiver(accessibilityReceiver);
        } catch (Exception ignored) {
        }

        // Mirrors onBackPressed: the booster service is stopped unless an advanced boost is still
        // running.
        if (!AdvancedBoosterService.isBoosting) {
            Log.d(TAG, "calling on destroy, stop service");
            AdvancedBoosterService.keepActivity = false;
            stopService(new Intent(this, AdvancedBoosterService.class));
        }

        // Only connections this activity bound are unbound, because unbinding a connection that is
        // not bound throws IllegalArgumentException. The scan binds memoryScanConnection, a normal
        // boost memoryCleanConnection, and the first onResume boosterConnection.
        if (isScanBound) getApplication().unbindService(memoryScanConnection);
        if (isNormalBoost) getApplication().unbindService(memoryCleanConnection);
        if (isBoosterBound) getApplication().unbindService(boosterConnection);
        // The cleaner service is stopped after unbinding, so neither the binding nor the start
        // request keeps it running.
        stopService(new Intent(this, CleanerMemoryService.class));
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "calling on resume");
        super.onResume();

        // Runs on every resume, so returning from the settings screens also reloads the ad.
        loadAd();
        getApplication().startService(new Intent(this, AdvancedBoosterService.class));
        // Flag 0 does not create the service. The startService call just above is what brings it
        // up. isBoosting is reset when it disconnects. The binding is made once and stays until
        // onDestroy.
        if (!isBoosterBound) {
            getApplication().bindService(new Intent(this, AdvancedBoosterService.class), boosterConnection, 0);
            isBoosterBound = true;
        }
        // A resume while the static isBoosting flag is set sends "BROADCAST_BACK".
        if (AdvancedBoosterService.isBoosting) {
            Log.d(TAG, "Back button pressed");
            sendBroadcast(new Intent().setAction("BROADCAST_BACK"));
        }
    }

    @Override
    public void onScanMemoryCompleted(Context context, List<AppInfo> cachedAppList) {

        isScanning = false;
        // The list comes back sorted by size with an empty filter string. The cast requires
        // getFilteredItems to return an ArrayList.
        appScanList = (ArrayList<AppInfo>) new AppItemFilter(getBaseContext(), cachedAppList, AppItemFilter.SortType.SIZE, "").getFilteredItems();

        // getIconToDisplay must run before initDraw, because initDraw builds the adapter from the
        // boostItems assigned there.
        getIconToDisplay();
        initDraw();
        // Stops the rotation started in onScanMemoryStarted before the icon is hidden.
        findViewById(R.id.img_state_scanning).clearAnimation();
        ((ImageView) findViewById(R.id.img_state_scanning)).setVisibility(View.GONE);
        ((RecyclerView) findViewById(R.id.recyclerView)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onScanMemoryStarted(Context context) {
        isScanning = true;
        // Spins the scanning icon around its own center, one full turn every 450 ms, repeating
        // until onScanMemoryCompleted clears it.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(450);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        findViewById(R.id.img_state_scanning).startAnimation(rotate);
    }

    @Override
    public void onScanMemoryUpdated(Context context, String currentProgress, String maxProgress, String scannedSize, String packageName) {
        // Zero or negative reports are not added, so the suggested total only grows.
        if (Long.parseLong(scannedSize) > 0)
            totalSuggestedSize += Long.parseLong(scannedSize);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.sizeSuggestedScanning)).setText(FileUtils.roundFileSize(totalSuggestedSize));
                ((TextView) findViewById(R.id.unitSuggestedScanning)).setText(FileUtils.computeFileSizeUnit(totalSuggestedSize));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so list events are lost while the activity is not
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop keeps events from reaching the activity once it stops.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void startBoost() {
        // Copies the package, name and clean size of each checked entry into new AppInfo objects
        // for the services.
        selectedApps = new ArrayList<>();
        for (int i = 0; i < appScanList.size(); i++) {
            AppInfo appInfo = appScanList.get(i);

            Log.d(TAG, "app boost: " + appInfo.getAppName());
            Log.d(TAG, "is added ads " + isAdsAdded);
            // Without an ad slot only the clean flag matters. With one, the entry at adPosition is
            // skipped as well, since it is not an app.
            if (!isAdsAdded) {
                if (!appInfo.isClean())
                    continue;
                selectedApps.add(new AppInfo(appInfo.getPackageName(), appInfo.appName, appInfo.getCleanSize()));
            } else {
                if (i == adPosition)
                    continue;
                if (!appInfo.isClean()) {
                    continue;
                }
                selectedApps.add(new AppInfo(appInfo.getPackageName(), appInfo.appName, appInfo.getCleanSize()));
            }
        }

        // Below API 18 neither the overlay nor the accessibility checks run, and control falls
        // straight to boostNormal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, a missing overlay permission opens its settings screen and returns
                // without boosting, so the user must tap boost again.
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(overlayIntent);
                    return;
                }
            }

            // Accessibility is off, so a bottom sheet offers a choice. Enabling it waits for
            // accessibilityReceiver to start the advanced boost, while "not now" runs boostNormal.
            if (!SystemUtils.isAccessibilitySettingsOn(getApplicationContext())) {
                View view = getLayoutInflater().inflate(R.layout.dialog_accessibility, null);
                final Dialog dialog = new BottomSheetDialog(this);

                dialog.setContentView(view);
                TextView btnNotNow = (TextView) dialog.findViewById(R.id.btn_not_now);
                TextView btnOk = (TextView) dialog.findViewById(R.id.btn_enable);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The receiver is registered before the settings screen opens, so the
                        // broadcast is not missed when accessibility is turned on.
                        registerReceiver(accessibilityReceiver, new IntentFilter("BROADCAST_ALLOW_ACCESSIBILITY"));
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        new AccessibilityGuideDialog(ChooseScanningBoostActivity.this).show();
                    }
                });

                btnNotNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        boostNormal();
                    }
                });

                // Setting a large peek height shows the sheet at full content height instead of
                // partly collapsed.
                BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) view.getParent());
                bottomSheetBehavior.setPeekHeight(2000);
                dialog.show();
                return;
            } else {
                // When accessibility is on but canFindStringBoostInSetting returns false, control
                // falls through to boostNormal.
                if (SystemUtils.canFindStringBoostInSetting(getApplicationContext())) {
                    canExit = false;
                    isBoosting = true;
                    try {
                        // The early return happens only if the call succeeds. If boosterService is
                        // not yet connected, the caught NullPointerException falls through to
                        // boostNormal.
                        boosterService.startAdvancedBoost(selectedApps, ChooseScanningBoostActivity.this);
                        return;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        boostNormal();
    }

    public void writeTimeBoostToSharedPreference() {
        long currentTime = System.currentTimeMillis();
        // commit writes synchronously, so the timestamp is stored before the completion UI work
        // that follows.
        prefs.edit().putLong(PreferenceKeys.TIME_BOOST_KEY, currentTime).commit();
    }
}
