/*
 * Runs a junk scan in two phases and passes the results to ChooseScanningJunkActivity. onCreate
 * binds the cache service; once it connects, the activity registers as its listener and starts a
 * scan unless one is already running. Progress callbacks update the bar and labels through the
 * handler. Cache completion stores the cache group in chooseJunkIntent and binds the APK service.
 * APK completion adds the empty-folder and APK groups, starts the next screen and finishes. Back
 * or home opens a confirm dialog that detaches the listener of the running phase and closes the
 * screen.
 */
package com.soltanor.cleaner.system.Activity;

import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltanor.cleaner.system.Base.BaseFontActivity;
import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Service.CleanerApkService;
import com.soltanor.cleaner.system.Service.CleanerCacheService;
import com.soltanor.cleaner.system.Service.CleanerMemoryService;
import com.soltanor.cleaner.system.alarm.AppItemFilter;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.List;

public class ScanningJunkActivity extends BaseFontActivity implements CleanerApkService.ScanActionListener,CleanerCacheService.CacheScanListener{
    private ProgressBar progressBar;
    private TextView percentText;
    private RotateAnimation rotateAnimation;
    private Intent chooseJunkIntent;
    /**
     * Byte total shown on screen. Each cache progress report overwrites it, and each APK report
     * adds to it. Its value when the cache phase completes becomes the cache group's size.
     */
    private long sizeFile;
    private CleanerCacheService cacheService;
    private CleanerApkService apkService;
    private SharedPreferences prefs ;
    /**
     * Percent shared with the posted runnables. The cache phase moves it through 0–88 and the APK
     * phase through 88–100.
     */
    private int progress = 0;
    private Handler handler = new Handler();
    /**
     * apkPhase and apkScanDone track the scan phases. !apkPhase means the cache phase is running.
     * apkPhase && !apkScanDone means the APK phase is running. Both true means both phases
     * completed.
     */
    private boolean apkPhase = false;
    private boolean apkScanDone = false;
    private boolean isFinished=false;
    /**
     * Starting groups with size 0. The completion callbacks replace both the lists and the groups
     * with new objects, so these instances are what the fields hold only until then.
     */
    public ArrayList<AppInfo> filteredCacheItems =new ArrayList<>();
    public ArrayList<AppInfo> filteredEmptyDirs=new ArrayList<>();
    public ArrayList<AppInfo> filteredApkItems =new ArrayList<>();
    public AppGroupItem cacheFolder = new AppGroupItem(0,true,filteredCacheItems, 0);
    public AppGroupItem emptyFolder= new AppGroupItem(0,true,filteredEmptyDirs, 2);
    public AppGroupItem apkCategory= new AppGroupItem(0,true,filteredApkItems, 3);

    /**
     * One RotateAnimation is shared by three status icons. It spins each icon about its centre
     * every 450 ms without end, until a completion callback clears it and sets the done image.
     */
    public void initDraw() {
        progressBar = (ProgressBar) findViewById(R.id.progressBarScanning);
        percentText = (TextView) findViewById(R.id.percentScanning);
        rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setDuration(450);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        findViewById(R.id.imgAdvertState).startAnimation(rotateAnimation);
        findViewById(R.id.imgObsoleteState).startAnimation(rotateAnimation);
        findViewById(R.id.imgCacheState).startAnimation(rotateAnimation);
    }
    @Override
    public void onBackPressed() {
        // Leaving the scan always goes through this confirm dialog. Its StopScanDialogListener
        // decides which service listener to detach.
        SystemUtils.showConfirmDialog(this, getString(R.string.stop_scanning), new StopScanDialogListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_junk);
        // Created before either phase, so both completion callbacks add their extras to this same
        // intent before it is started.
        chooseJunkIntent = new Intent(this, ChooseScanningJunkActivity.class);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_scanning);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        // Bound through the application context, which onDestroy also uses to unbind. The scan
        // itself is started in cacheConnection.onServiceConnected.
        getApplication().bindService(new Intent(this, CleanerCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        initDraw();


    }

    @Override
    public void onDestroy() {
        // The cache connection is bound in onCreate, and the APK connection once apkPhase is set,
        // so each bound one is unbound here, whether or not its phase has completed.
        getApplication().unbindService(cacheConnection);
        if (apkPhase) getApplication().unbindService(apkConnection);
        stopService(new Intent(this, CleanerMemoryService.class));
        stopService(new Intent(this, CleanerApkService.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow leads to the same confirm dialog as the back key.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    public void onScanCacheStarted(Context context) {
        // Resets the shared percent so a new cache scan starts the bar from 0.
        progress=0;
    }

    @Override
    public void onScanApkStarted(Context context) {

    }

    @Override
    public void onScanCacheProgressUpdated(Context context, String scanned, String total,String size, final String currentCache) {
        Log.d("ScanningJunkActivity","onScanCacheProgressUpdated: currentCache: "+size);
        // The reported size replaces sizeFile rather than adding to it, so the cache service's
        // size argument is taken as a running total.
        sizeFile = Long.parseLong(size);
        // the cache scan fills the first 88% of the progress bar
        progress = (int)(Integer.parseInt(scanned)/Float.parseFloat(total)*100*0.88);
        // Posted to the handler created with this activity, so views are touched on the main
        // thread. The runnable reads the progress field when it runs, so it shows the latest
        // value. Example: scanned "50", total "100" gives 0.5*100*0.88 = 44%.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressScanning(progress);
                ((TextView) findViewById(R.id.sizeScanning)).setText(FileUtils.roundFileSize(Long.parseLong(size)));
                ((TextView) findViewById(R.id.txt_unit_scanning)).setText(FileUtils.computeFileSizeUnit(Long.parseLong(size)));
                ((TextView) findViewById(R.id.itemScanning)).setText(getString(R.string.scanning_item_progress) + currentCache);
            }
        });
    }

    @Override
    public void onScanApkProgressUpdated(Context context, String scanned, String total, String size,final String currentApp) {
        // Example: scanned "3", total "4" gives 0.75*100*0.12 = 9, plus 88 = 97%.
        sizeFile +=  Long.parseLong(size);
        // the apk scan fills the remaining 12% of the progress bar
        progress = (int)((float)Integer.parseInt(scanned)/Integer.parseInt(total)*100*0.12)+ 88;
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressScanning(ScanningJunkActivity.this.progress);
                ((TextView) findViewById(R.id.sizeScanning)).setText(FileUtils.roundFileSize(sizeFile));
                ((TextView) findViewById(R.id.txt_unit_scanning)).setText(FileUtils.computeFileSizeUnit(sizeFile));
                ((TextView) findViewById(R.id.itemScanning)).setText(getString(R.string.scanning_item_progress) + currentApp);
            }
        });
    }

    @Override
    public void onScanApkCompleted(Context context, List<AppInfo> filesList, ArrayList<AppInfo> emptyFolders) {
        findViewById(R.id.imgObsoleteState).clearAnimation();
        ((ImageView) findViewById(R.id.imgObsoleteState)).setImageResource(R.drawable.ic_scan_done);
        findViewById(R.id.imgAdvertState).clearAnimation();
        ((ImageView) findViewById(R.id.imgAdvertState)).setImageResource(R.drawable.ic_scan_done);
        long cacheItemsCompleteSize = 0;
        // The group size is summed over filesList as passed in, before AppItemFilter runs on it.
        for (AppInfo cacheItem : filesList) {
            cacheItemsCompleteSize += cacheItem.getCleanSize();
        }
        // Marks the APK phase done, so the stop dialog leaves its listener alone.
        apkScanDone=true;
        // Uses the same filter and size sort as the cache list in onScanCacheCompleted.
        AppItemFilter filterer = new AppItemFilter(getBaseContext(), filesList, AppItemFilter.SortType.SIZE, "");
        filteredApkItems = (ArrayList<AppInfo>) filterer.getFilteredItems();
        apkCategory = new AppGroupItem(cacheItemsCompleteSize,true,filteredApkItems, 3);
        this.filteredEmptyDirs =emptyFolders;
        emptyFolder = new AppGroupItem(0,true,filteredEmptyDirs, 2);
        // cleanAll starts as true and becomes false at the first entry not marked clean. For
        // example, entries clean, clean, not clean give false at the third entry.
        for(AppInfo item:filteredApkItems){
            if(!item.isClean()){
                apkCategory.setCleanAll(false);
                break;
            }
        }
        // Together with clean_app_cache from the cache phase, the intent now carries all three
        // groups. finish() then ends this screen, and onDestroy unbinds both services.
        chooseJunkIntent.putExtra("clean_empty_folders", emptyFolder);
        chooseJunkIntent.putExtra("clean_apk_files", apkCategory);
        startActivity(chooseJunkIntent);
        finish();
    }
    @Override
    public void onScanCacheCompleted(Context context, List<AppInfo> filesList) {
            findViewById(R.id.imgCacheState).clearAnimation();
            ((ImageView) findViewById(R.id.imgCacheState)).setImageResource(R.drawable.ic_scan_done);
        // Takes a snapshot of the total before APK progress starts adding to sizeFile; this
        // snapshot is the cache group's size.
        long temp_bytes_cache = this.sizeFile;
        // The APK service is bound only now, so the two scans run one after the other. Setting
        // apkPhase switches the phase flags to the APK phase.
        getApplication().bindService(new Intent(this, CleanerApkService.class), apkConnection, Context.BIND_AUTO_CREATE);
        apkPhase = true;
        AppItemFilter filterer = new AppItemFilter(getBaseContext(),filesList, AppItemFilter.SortType.SIZE,"");
        filteredCacheItems = (ArrayList<AppInfo>) filterer.getFilteredItems();
        this.cacheFolder = new AppGroupItem(temp_bytes_cache,true,filteredCacheItems, 0);
        chooseJunkIntent.putExtra("clean_app_cache", this.cacheFolder);
    }

    /**
     * From API 11 on, the bar animates from its current value to the target over 800 ms with
     * deceleration; older versions set it directly. The percent label jumps to the target at once
     * in both cases.
     */
    public void setProgressScanning(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
            animation.setDuration(800);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            progressBar.setProgress(progress);
        }
        percentText.setText(progress + "%");
    }


    /**
     * onClick does not check which, so every button passed to it stops the scan. It detaches this
     * activity from the service of the running phase, so later callbacks no longer reach it. If
     * that service has not connected yet, its field is null and the NullPointerException is
     * caught, so finish() still runs. Once the APK phase is done, neither service is touched.
     */
    class StopScanDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
            if(!apkPhase) {
                    cacheService.setOnActionScanListener(null);
                    cacheService = null;

            }else if(!apkScanDone){
                    apkService.setOnScanActionListener(null);
                    apkService = null;
            }
            }catch (NullPointerException ex){
                ex.printStackTrace();
            }

            finish();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Detaches the listener and drops the reference when the cache service's process goes
            // away.
            cacheService.setOnActionScanListener(null);
            cacheService = null;


        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CleanerCacheService.CacheServiceBinder binder = (CleanerCacheService.CacheServiceBinder) service;
            cacheService = binder.getService();
            cacheService.setOnActionScanListener(ScanningJunkActivity.this);
            // The isScanning check means that connecting to a service already mid-scan registers
            // this listener without starting a second scan.
            if (!cacheService.isScanning())
                cacheService.scanCache();
        }
    };

    private ServiceConnection apkConnection = new ServiceConnection () {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Mirrors cacheConnection, but it is bound only after the cache phase completes.
            CleanerApkService.LocalBinder binder = (CleanerApkService.LocalBinder) service;
            apkService = binder.getService();
            apkService.setOnScanActionListener(ScanningJunkActivity.this);
            if (!apkService.isScanning())
                apkService.scanApk();


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Detaches and drops the APK service when its connection is lost.
            apkService.setOnScanActionListener(null);
            apkService = null;


        }
    };

}
