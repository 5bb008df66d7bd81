/*
 * Runs the CPU cooling screen. After checking that enough time has passed since the last cool, it
 * takes three CPU temperature samples 400 ms apart, shows and stores their average, then binds the
 * memory service to scan running processes. Scan callbacks drive the progress bar from 0 to 30,
 * and filtered items marked cleanable go back to the same service for cleaning. Completion
 * animates the bar to 100, and four seconds later the cool time is saved and the ad helper is told
 * the run is done. The scanning and cleaning flags and the shared service reference tie both
 * connections to back-press and teardown.
 */
package com.soltanor.cleaner.system.Activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.Answers;
import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.WeatherView.WeatherView;
import com.soltanor.cleaner.system.Object.WeatherView.WeatherViewTop;
import com.soltanor.cleaner.system.Service.CleanerMemoryService;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.alarm.AppItemFilter;
import com.soltanor.cleaner.system.alarm.CpuTemperature;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import xyz.matteobattilana.library.Common.Constants;

public class CPUCoolerActivity extends BaseToolbarActivity implements CleanerMemoryService.MemoryCleanListener, CleanerMemoryService.MemoryScanListener, AdManager.AdListener {
    /**
     * Raw readings from TemperatureSampler, averaged once three have been collected.
     */
    ArrayList<Float> temperatureSamples;

    TextView tvTemperature;
    ProgressBar progressBar;

    WeatherView weatherRight;
    WeatherViewTop weatherTop;

    RotateAnimation fanAnimation;
    AdManager adHelper;

    /**
     * Delay between consecutive temperature readings, set in initFields.
     */
    private int sampleIntervalMs;
    /**
     * Count of items passed to completeCool, later copied into the ad helper as its cleaned count.
     */
    private int processCount;
    /**
     * Shared by both connections, so whichever connected last owns it; it is cleared on disconnect
     * and by onBackPressed during work.
     */
    private CleanerMemoryService memoryService;
    private SharedPreferences prefs;
    private Handler handler;
    /**
     * Set and cleared by the service's start and completion callbacks; onBackPressed reads them to
     * decide whether to detach from the service.
     */
    private boolean scanning = false, cleaning = false;
    /**
     * Results of bindService, so onDestroy unbinds only connections that actually bound; unbinding
     * a connection that was never bound throws.
     */
    private boolean scanBound = false, cleanBound = false;
    /**
     * Filtered scan result; its size is compared with itemsToClean to tell the service whether
     * every item is being cleaned.
     */
    private ArrayList<AppInfo> scannedItems = new ArrayList<>();
    private ArrayList<AppInfo> itemsToClean = new ArrayList<>();
    /**
     * Scan phase: registers this activity for scan callbacks and starts a scan only if the service
     * isn't already scanning, so reconnecting to a running scan just reattaches the listener.
     */
    private ServiceConnection scanConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            memoryService = ((CleanerMemoryService.MemoryServiceBinder) service).getService();
            //sets the listener for callbacks on this service
            memoryService.setOnActionScanListener(CPUCoolerActivity.this);

            if (!memoryService.isScanning()) {
                memoryService.scanRunProcess();
            }
        }

        // Called when the connection with the service disconnects
        public void onServiceDisconnected(ComponentName className) {
            // memoryService may already be null here if onBackPressed cleared it, hence the caught
            // NullPointerException.
            try {
                memoryService.setOnActionScanListener(null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            memoryService = null;
        }
    };
    /**
     * Same pattern as scanConnection, but for the clean phase: it registers clean callbacks and
     * starts cleanAllProcess only when no clean is running.
     */
    private ServiceConnection cleanConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            memoryService = ((CleanerMemoryService.MemoryServiceBinder) service).getService();
            //sets the listener for callbacks on this service
            memoryService.setOnActionCleanListener(CPUCoolerActivity.this);

            if (!memoryService.isCleaning()) {
                memoryService.cleanAllProcess();
            }
        }

        // Called when the connection with the service disconnects
        public void onServiceDisconnected(ComponentName className) {
            try {
                memoryService.setOnActionCleanListener(null);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            memoryService = null;
        }
    };
    /**
     * Posted by completeCool to run 4000 ms later, when the bar reaches 100. It saves the cool
     * time so canCooling blocks a repeat, then hands the count to the ad helper and marks it
     * completed.
     */
    Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            writeTimeCoolToSharedPreference();
            adHelper.cleanedCount = processCount;
            adHelper.completed();
        }
    };

    /**
     * Creates the ad helper on the first resume and reloads its ad on every later resume.
     */
    private void initAdHelper() {
        if (adHelper == null) {
            adHelper = new AdManager(this, this);
        } else {
            adHelper.reloadAd();
        }
    }

    /**
     * Opens the done screen and finishes. A negative cleanedCount sends the already-done flag;
     * otherwise the count is incremented before passing, so a run that cleaned 5 items passes 6.
     */
    private void openDoneAds() {
        Intent intent = new Intent(this, DoneAdsActivity.class);
        if (adHelper != null && adHelper.cleanedCount < 0) {
            intent.putExtra(DoneAdsActivity.EXTRA_ALREADY_DONE, true);
        } else {
            adHelper.cleanedCount++;
            intent.putExtra(DoneAdsActivity.EXTRA_PROCESS_COUNT, adHelper.cleanedCount);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Must run before sampling, because TemperatureSampler appends to temperatureSamples and reads
     * sampleIntervalMs.
     */
    private void initFields() {
        temperatureSamples = new ArrayList<>();
        sampleIntervalMs = 400;
        processCount = 0;
    }

    private void bindViews() {
        //region Text
        tvTemperature = findViewById(R.id.txt_cpu_temperature);
        // While the view still reads "0", it shows the last stored temperature nudged by a random
        // amount until the new average replaces it.
        if (tvTemperature.getText().equals("0")) {
            tvTemperature.setText(getLastTemperature());
        }
        //endregion
        //region Progress
        weatherRight = findViewById(R.id.weather_right);
        weatherRight.setWeather(Constants.weatherStatus.RAIN)
                .setLifeTime(2000)
                .setFadeOutTime(1000)
                .setParticles(2)
                .setFPS(90)
                .setAngle(-45)
                .startAnimation();
        weatherTop = findViewById(R.id.weather_top);
        weatherTop.setWeather(Constants.weatherStatus.RAIN)
                .setLifeTime(2000)
                .setFadeOutTime(1000)
                .setParticles(3)
                .setFPS(90)
                .setAngle(-45)
                .startAnimation();

        // Spins the fan image around its centre, one turn per 900 ms, forever;
        // increaseCoolAnimation later speeds it to 400 ms per turn.
        fanAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fanAnimation.setInterpolator(new LinearInterpolator());
        fanAnimation.setRepeatCount(Animation.INFINITE);
        fanAnimation.setDuration(900);
        findViewById(R.id.img_cooler_fan).startAnimation(fanAnimation);

        progressBar = findViewById(R.id.progress_cooling);

        //endregion
    }

    /**
     * The done screen opens only if the run has already completed, so closing an ad shown earlier
     * leaves the user on this screen.
     */
    @Override
    public void ADIsClosed() {
        if (adHelper.isCompleted) {
            openDoneAds();
        }
    }

    /**
     * An ad that finishes loading after completion is shown right away; one that loads before
     * completion is not shown here.
     */
    @Override
    public void ADLoaded() {
        if (adHelper.isCompleted) {
            adHelper.showAdd();

        }
    }

    /**
     * Starts the service before binding so it keeps running on its own after unbinding; onDestroy
     * stops it explicitly. clean_all_app is true when every filtered scan item was marked
     * cleanable.
     */
    public void bindServiceCleanProcess() {
        Log.d("CPUCoolerActivity", "Bind service clean process");
        Intent intent = new Intent(getApplicationContext(), CleanerMemoryService.class);
        intent.putExtra("clean_app_memory", itemsToClean);    //The Extra just be ArrayList<AppInfo>
        intent.putExtra("clean_all_app", itemsToClean.size() == scannedItems.size());    //The Extra just be Boolean
        getApplicationContext().startService(intent);
        cleanBound = getApplication().bindService(intent, cleanConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Allows a cool only when at least TIME_COOL_INTERVAL ms have passed since the stored cool
     * time. With no stored time, the default 0 makes the elapsed time equal the current clock
     * value.
     */
    public boolean canCooling() {
        long timeElapsed;
        long lastTimeCool = prefs.getLong(PreferenceKeys.TIME_COOL_KEY, 0);
        long currentTime = System.currentTimeMillis();
        timeElapsed = currentTime - lastTimeCool;
        return timeElapsed >= PreferenceKeys.TIME_COOL_INTERVAL;
    }

    /**
     * The bar animation and the completion runnable share the same 4000 ms span, so completion
     * fires as the bar reaches 100. The handler is kept so onBackPressed can cancel the runnable.
     */
    public void completeCool(int processCount) {
        this.processCount = processCount;
        Log.d("CPUCoolerActivity", "Complete cooling, process: " + processCount);
        SystemUtils.setProgressSmooth(100, progressBar, 4000);
        handler = new Handler();
        handler.postDelayed(completeRunnable, 4000);
    }

    /**
     * Rounds the mean to one decimal. Samples 40.0, 41.5 and 42.2 sum to 123.7, giving a mean of
     * 41.233; times 10 that rounds to 412, so the result is 41.2. It is only called after three
     * samples exist, so the list is not empty.
     */
    public float getAverageTemperature() {
        float total = 0f;
        for (float temperature : temperatureSamples) {
            total += temperature;
        }

        return Math.round((total / temperatureSamples.size()) * 10f) / 10f;
    }

    /**
     * Posts the first sample with no delay; the sampler reschedules itself for the rest.
     */
    public void getCpuTemperature() {
        new Handler().postDelayed(new TemperatureSampler(), 0);
    }

    /**
     * Returns "0" unchanged when nothing is stored. Otherwise it adds 4 minus a random count of
     * tenths from 0 to 79, a change between +4.0 and -3.9: stored "45,3" with num 12 becomes 45.3
     * + 2.8 = 48.1.
     */
    public String getLastTemperature() {
        String lastTemperature = prefs.getString(PreferenceKeys.LAST_TEMPERATURE_KEY, "0");
        if (lastTemperature.equals("0")) {
            return lastTemperature;
        } else {
            Random rand = new Random();
            int num = rand.nextInt(80);
            // Commas become dots first so Float.parseFloat accepts a comma-formatted stored value.
            float value = Float.parseFloat(lastTemperature.replace(",", "."));
            float addedValue = 4.f - (num / 10.0f);
            Log.d("CPUCoolerActivity", "Random num temperature: " + addedValue);
            value += addedValue;
            value = Math.round(value * 10.0f) / 10.0f;

            return SystemUtils.addDecimal("" + value);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_cpu_cooler;
    }

    @Override
    public String getToolbarText() {
        return "CPU Cooler";
    }

    /**
     * Called once scanning finishes. Restarting the animation applies the shorter 400 ms turn, and
     * the new particle acceleration and fade times make the cooling look faster.
     */
    public void increaseCoolAnimation() {
        fanAnimation.setDuration(400);
        findViewById(R.id.img_cooler_fan).startAnimation(fanAnimation);

        weatherRight.setAcceleration(0.00204f);
        weatherRight.setFadeOutTime(600);

        weatherTop.setFadeOutTime(700);
        weatherTop.setAcceleration(0.00184f);
    }

    /**
     * During a scan or clean, this detaches the scan listener and drops the service reference
     * before finishing. Removing completeRunnable stops the cool time and ad completion from
     * firing after the user leaves.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (scanning | cleaning) {
            try {
                memoryService.setOnActionScanListener(null);
                memoryService = null;
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            handler.removeCallbacks(completeRunnable);
        }
    }

    /**
     * The bar jumps to 75, and completion counts the items sent for cleaning, not the cleaned size
     * reported here.
     */
    @Override
    public void onCleanMemoryCompleted(Context context, long cleanSize) {
        SystemUtils.setProgressSmooth(75, progressBar, 800);
        cleaning = false;
        completeCool(itemsToClean.size());
    }

    @Override
    public void onCleanMemoryStarted(Context context) {
        cleaning = true;
    }

    @Override
    public void onCleanMemoryUpdated(Context context, String packageName, String cleanedCount) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics logging is wrapped so that a failure there cannot stop the screen from
        // opening.
        try {
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName("CPU Cooler")
                    .putCustomAttribute("Cooler Device CPU",
                            4));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // prefs must be loaded before bindViews, which reads the last temperature from it.
        prefs = getApplicationContext().getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        initFields();
        bindViews();
        // If the last cool was too recent, the done screen opens with the already-done flag and
        // this activity finishes without sampling.
        if (canCooling()) {
            getCpuTemperature();
        } else {
            Log.d("CPUCoolerActivity", "Just cool in 5 minutes");
            Intent intent = new Intent(getApplicationContext(), DoneAdsActivity.class);
            intent.putExtra(DoneAdsActivity.EXTRA_ALREADY_DONE, true);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Unbinds whichever connections bound, then stops the service that was started with
     * startService, since unbinding alone wouldn't stop it.
     */
    @Override
    protected void onDestroy() {
        if (scanBound) {
            getApplication().unbindService(scanConnection);
        }
        if (cleanBound) {
            getApplication().unbindService(cleanConnection);
        }
        stopService(new Intent(this, CleanerMemoryService.class));
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initAdHelper();
    }

    @Override
    public void onScanMemoryCompleted(Context context, final List<AppInfo> list) {
        // Makes sure the scan phase ends with the bar at 30 or more, even if the updates left it
        // lower.
        if (progressBar.getProgress() < 30) {
            SystemUtils.setProgressSmooth(30, progressBar, 500);
        }
        // Filters the raw list and sorts it by size. Only items reporting isClean are copied, as
        // new AppInfo objects holding package, name and clean size, into the list sent to the
        // service.
        scannedItems = (ArrayList<AppInfo>) new AppItemFilter(getBaseContext(), list, AppItemFilter.SortType.SIZE, "").getFilteredItems();
        itemsToClean = new ArrayList<>();

        for (int i = 0; i < scannedItems.size(); i++) {
            AppInfo item = scannedItems.get(i);
            Log.d("CPUCoolerActivity", "List memory: " + item.getPackageName() + " " + item.appName);
            if (item.isClean()) {
                itemsToClean.add(new AppInfo(item.getPackageName(), item.appName, item.getCleanSize()));
            }
        }


        increaseCoolAnimation();

        // With nothing to clean, the service is not bound for cleaning and completion runs with a
        // count of 0.
        if (itemsToClean.size() != 0) {
            bindServiceCleanProcess();
        } else {
            completeCool(itemsToClean.size());
        }

        scanning = false;
    }

    @Override
    public void onScanMemoryStarted(Context context) {
        scanning = true;
    }

    /**
     * Maps scan progress onto 0 to 30 with integer math: 7 of 20 gives 7 * 30 / 20 = 10. The bar
     * only ever moves forward here.
     */
    @Override
    public void onScanMemoryUpdated(Context context, String currentProgress, String maxProgress, String scannedSize, String packageName) {
        int progress = Integer.parseInt(currentProgress) * 30 / Integer.parseInt(maxProgress);
        if (progress > progressBar.getProgress()) {
            SystemUtils.setProgressSmooth(progress, progressBar, 800);
        }
    }

    /**
     * commit writes synchronously, so the time is stored before the ad helper is told the run is
     * complete.
     */
    public void writeTimeCoolToSharedPreference() {
        long currentTime = System.currentTimeMillis();
        prefs.edit().putLong(PreferenceKeys.TIME_COOL_KEY, currentTime).commit();
    }

    /**
     * Each run appends one reading, and runs that leave two or fewer readings reschedule. The
     * third reading, about 800 ms after the first, triggers the average, which is shown and stored
     * as the last temperature. Only then is the scan service bound, so scanning never overlaps
     * sampling.
     */
    class TemperatureSampler implements Runnable {
        public void run() {
            temperatureSamples.add(CpuTemperature.calculateCpuTemperature());

            Log.d("Temperature", SystemUtils.addDecimal(temperatureSamples.get(temperatureSamples.size() - 1) + ""));

            if (temperatureSamples.size() <= 2) {
                // Schedule another temperature poll
                new Handler().postDelayed(this, sampleIntervalMs);
            } else {
                String strTem = SystemUtils.addDecimal(getAverageTemperature() + "");
                tvTemperature.setText(strTem);
                prefs.edit().putString(PreferenceKeys.LAST_TEMPERATURE_KEY, strTem).commit();
                Log.d("CPUCoolerActivity", "Temperature: " + strTem);
                scanBound = getApplication().bindService(new Intent(CPUCoolerActivity.this, CleanerMemoryService.class), scanConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
}
