/*
 * Runs an "advanced boost" that walks a list of apps one at a time, opening each app's details
 * screen while a full-screen overlay shows progress. A client binds through ServiceBinder and
 * calls startAdvancedBoost, which starts MyAccessibilityService, broadcasts state changes to it
 * and arms a timeout. Each "BROADCAST_ACCESSIBILITY" broadcast advances to the next app and
 * re-arms that timeout. A back tap, the close button, a home-key interrupt or the timeout ends the
 * run early. onDestroy records the boost time and hands off to AdManager, whose callbacks open
 * DoneAdsActivity; public static flags carry run state and are reset on create and on each start.
 */
package com.soltanor.cleaner.system.Service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.soltanor.cleaner.system.Activity.DoneAdsActivity;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.event.HomeKeyWatcher;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as AdManager's listener so that ad load and close events can drive the done screen after a
 * boost ends.
 */
public class AdvancedBoosterService extends Service implements AdManager.AdListener{

    /**
     * Created lazily by initAdController, and at most once per service instance.
     */
    AdManager adController;

    /**
     * Returned from onBind so a bound client can reach this instance and call startAdvancedBoost
     * on it.
     */
    public class ServiceBinder extends Binder {
        public AdvancedBoosterService getService() {
            return AdvancedBoosterService.this;
        }
    }

    /**
     * Called from onCreate, onBind and onStartCommand, so whichever runs first creates the manager
     * and later calls do nothing. The static boostActivity is used as its context when set,
     * otherwise the service itself.
     */
    private void initAdController() {
        if (adController == null) {
            adController = new AdManager(boostActivity != null?boostActivity:this,this);
        }
    }

    @Override
    public void ADIsClosed() {
        // Callbacks act only once the boost is completed, so loads or closes outside a finished
        // boost are ignored.
        if (adController.isCompleted) {
            showAdAndFinish();
        }
    }

    /**
     * A load that arrives before completion does nothing here.
     */
    @Override
    public void ADLoaded() {
        if (adController.isCompleted) {
            adController.showAdd();
        }
    }

    public static String TAG = "AdvancedBoosterService";
    private List<AppInfo> apps;
    /**
     * Index into apps of the app whose details screen is open; the step receiver can push it to
     * apps.size() once the last app is done.
     */
    private int currentIndex;
    /**
     * Size of the list taken at start, used as the denominator for the percentage and the
     * "n/total" label.
     */
    private int totalCount;
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater inflater;
    private View rootView;
    private ArrayList<ImageView> appIcons = new ArrayList<>();
    private TextView boostingCountView;
    private TextView percentView;
    private ProgressBar progressBar;
    private HomeKeyWatcher homeWatcher;
    /**
     * When still true at onDestroy, the run counts as finished: the boost time is saved and the ad
     * flow starts. Every abort path sets it false.
     */
    public static boolean keepActivity = true;
    private Handler handler;
    /**
     * Guards against adding rootView to the window manager twice.
     */
    public static boolean overlayAdded;
    public static boolean isBoosting;
    public static WindowManager windowManager;
    public static Activity boostActivity;
    /**
     * Milliseconds onDestroy waits before removing the overlay; 400 by default, raised to 1400 or
     * 1500 by the abort paths.
     */
    public static int closeDelay = 400;

    /**
     * If no step broadcast arrives within this many milliseconds, timeoutRunnable aborts the run.
     */
    private int timeoutMillis = 10000;

    /**
     * Same guard as in startAdvancedBoost, so calling both adds the overlay only once.
     */
    public void addViewInWindowManager() {
        if (!overlayAdded) {
            windowManager.addView(rootView, layoutParams);
            overlayAdded = true;
        }
    }

    /**
     * Runs once from onCreate; appIcons is appended to, so a second call would leave twelve
     * entries.
     */
    private void setupViews() {
        rootView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "X pressed");
                // The close button aborts: it tells the accessibility side to close settings and
                // marks the run as not completed, so onDestroy skips the ad flow.
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", "CLOSE_SETTING"));
                keepActivity = false;
                closeDelay = 1500;
                // boostActivity is static and stays null until a boost starts, so any failure here
                // is caught and logged.
                try {
                    boostActivity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops the service 400 ms after the click and clears the pending timeout.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                        handler.removeCallbacks(timeoutRunnable);
                    }
                }, 400);
            }
        });
        boostingCountView = (TextView) rootView.findViewById(R.id.txt_boosting_count);
        percentView = (TextView) rootView.findViewById(R.id.txt_percent_boosting);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_boosting);
        appIcons.add((ImageView) rootView.findViewById(R.id.img_app_1));
        appIcons.add((ImageView) rootView.findViewById(R.id.img_app_2));
        appIcons.add((ImageView) rootView.findViewById(R.id.img_app_3));
        appIcons.add((ImageView) rootView.findViewById(R.id.img_app_4));
        appIcons.add((ImageView) rootView.findViewById(R.id.img_app_5));
        appIcons.add((ImageView) rootView.findViewById(R.id.img_app_6));
        // Spins the circle image once every 1200 ms around its own center, at constant speed and
        // without end.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1200);
        rotate.setRepeatCount(Animation.INFINITE);
        rootView.findViewById(R.id.img_circle_boosting).startAnimation(rotate);
    }

    /**
     * Handles "BROADCAST_BACK" by aborting the run and reopening the details of the current app,
     * with the index clamped to the last entry: with 3 apps and currentIndex 3 it opens index 2.
     */
    private BroadcastReceiver backTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //notify finished boosting service
            Log.d(TAG, "Back tap recognize");
            closeDelay = 1400;
            keepActivity = false;
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", "CLOSE_SETTING"));
            if (apps.size() != 0) {
                startActivity(SystemUtils.AppDetailsIntent(apps.get(currentIndex >= apps.size() ? apps.size() - 1 : currentIndex).getPackageName()));
            }
            // Precondition: a boost has started, because boostActivity is dereferenced without a
            // null check.
            boostActivity.finish();
            stopSelf();
            handler.removeCallbacks(timeoutRunnable);
        }
    };

    /**
     * Each broadcast means the current app is handled, so the index moves on and the next details
     * screen opens, or the run is marked done.
     */
    private BroadcastReceiver accessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentIndex++;
            if (apps.size() > currentIndex && apps.size() != 0) {
                Log.d(TAG, "Perform action detail " + currentIndex + " " + apps.get(currentIndex).getPackageName());
                startActivity(SystemUtils.AppDetailsIntent(apps.get(currentIndex).getPackageName()));
                // The float cast keeps the division from truncating to 0; with currentIndex 2 and
                // totalCount 4 this gives 50, and the label reads "Boosting 3/4...".
                int percent = (int) (((float) currentIndex / totalCount) * 100);
                boostingCountView.setText("Boosting " + ((currentIndex + 1) > totalCount ? totalCount : (currentIndex + 1)) + "/" + totalCount + "...");
                percentView.setText(percent + "");
                SystemUtils.setProgressSmooth(percent, progressBar, 800);
                //reset handler
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, timeoutMillis);
            } else {
                Log.d(TAG, "applications running is empty");
                boostingCountView.setText("Boosting " + totalCount + "/" + totalCount + "...");
                percentView.setText("100");
                SystemUtils.setProgressSmooth(100, progressBar, 800);
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", "CLOSE_SETTING"));
                isBoosting = false;
                handler.removeCallbacks(timeoutRunnable);
            }
        }
    };

    private IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        initAdController();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAdController();
        Log.d(TAG, "register service advanced boost");
        // Both receivers are registered before the overlay is built, and onDestroy unregisters
        // them.
        registerAppReceiver(accessibilityReceiver, new IntentFilter("BROADCAST_ACCESSIBILITY"));
        registerAppReceiver(backTapReceiver, new IntentFilter("BROADCAST_BACK"));
        overlayAdded = false;
        isBoosting = false;

        windowManager = (WindowManager) this.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Both branches build the same full-screen, non-focusable system overlay, so key input
            // still reaches the screens opened beneath it.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }
        layoutParams.gravity = Gravity.TOP;
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the root of its own window.
        rootView = inflater.inflate(R.layout.service_boosting_advanced, null);
        // Clears the per-run fields, but boostActivity is left as it is.
        resetState();
        //setup view here
        setupViews();
        // Created in onCreate, so it posts to the main thread's looper, the same thread the
        // receivers and timeout run on.
        handler = new Handler();
    }


    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a runtime receiver must declare whether it is exported. Every broadcast here
        // comes from this app, so a non-exported receiver still gets them; below 33 the app's
        // signature permission keeps other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, MyAccessibilityService.DRIVE_PERMISSION, null);
        }
    }

    private void resetState() {
        isBoosting = false;
        keepActivity = true;
        overlayAdded = false;
        apps = new ArrayList<>();
        currentIndex = 0;
        totalCount = 0;
        closeDelay = 400;
        timeoutMillis = 10000;
    }

    @Override
    public void onDestroy() {
        // The timeout is removed first so it cannot call stopSelf again during teardown.
        handler.removeCallbacks(timeoutRunnable);
        unregisterReceiver(accessibilityReceiver);
        unregisterReceiver(backTapReceiver);
        if (homeWatcher != null) {
            homeWatcher.stopWatch();
        }

        try {
            if (rootView != null) {
                if (keepActivity) {
                    // The boost time is saved only when there were apps to boost; an empty run
                    // still reaches adController.completed().
                    if (apps != null && apps.size() > 0) {
                        SharedPreferences preferences = this.getApplicationContext()
                                .getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
                        long now = System.currentTimeMillis();
                        preferences.edit().putLong(PreferenceKeys.TIME_BOOST_KEY, now).commit();
                    }
                    // With no ad to wait for, the done screen opens at once. Otherwise the ad
                    // flow opens it when the ad closes.
                    adController.completed();
                }
                isBoosting = false;

                // The overlay is removed after closeDelay; removeView throws if the view was never
                // attached, which the empty catch swallows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "remove view in service");
                        try {
                            windowManager.removeView(rootView);
                        } catch (Exception e) {

                        }
                    }
                }, closeDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed; onCreate then runs
     * again and resets every run field.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initAdController();
        return START_STICKY;
    }

    /**
     * Fires when no step broadcast arrives within timeoutMillis. It logs an analytics event, sends
     * an empty state, finishes the boost screen and stops the service, with keepActivity false so
     * no ad or done screen follows.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "stop service in call back time out");
            try {
                Answers.getInstance().logCustom(new CustomEvent("Boost & Clean Advanced")
                        .putCustomAttribute("Boost Device", "Stop service call back time out"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            keepActivity = false;
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", ""));
            if (boostActivity != null) {
                boostActivity.finish();
            }
            stopSelf();
        }
    };

    /**
     * Precondition: onCreate has run, so the views and handler exist. The apps list is kept by
     * reference, and an earlier home watcher is stopped before a new one replaces it.
     */
    public void startAdvancedBoost(List<AppInfo> apps, final Activity activity) {
        boostActivity = activity;
        isBoosting = true;
        keepActivity = true;
        closeDelay = 400;
        try {
            Answers.getInstance()
                    .logCustom(new CustomEvent("Boost & Clean Advanced").putCustomAttribute("Boost Device", "Start boost"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (homeWatcher != null) {
            homeWatcher.stopWatch();
        }
        homeWatcher = new HomeKeyWatcher(AdvancedBoosterService.this);
        homeWatcher.setOnHomePressedListener(new HomeKeyWatcher.HomeKeyListener() {
            // A home press asks the accessibility side for one back tap, and a long press asks for
            // several; neither ends the run.
            @Override
            public void onHomePressed() {
                Log.d(TAG, "Home pressed");
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", ""));
                sendBroadcast(new Intent().setAction("BROADCAST_BACK_TAP").setPackage(getPackageName()));
            }

            @Override
            public void onHomeLongPressed() {
                Log.d(TAG, "Long home pressed");
                closeDelay = 1400;
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", ""));
                sendBroadcast(new Intent().setAction("BROADCAST_MULTI_BACK_TAP").setPackage(getPackageName()));
            }

            @Override
            public void onInterruptPressed() {
                keepActivity = false;
                activity.finish();
                handler.removeCallbacks(timeoutRunnable);
                stopSelf();
            }
        });
        homeWatcher.startWatch();

        Log.d(TAG, "send intent to start accessibility service");
        // The accessibility service is started, then switched to the "FORCE_STOP" state, before
        // the first details screen opens.
        startService(new Intent(this, MyAccessibilityService.class));
        sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", "FORCE_STOP"));
        this.apps = apps;
        // cleanedSize counts this boost only.
        adController.cleanedSize = 0;
        for (AppInfo app : apps) {
            adController.cleanedSize += app.getCleanSize();
        }

        totalCount = apps.size();
        currentIndex = 0;
        // at most six icons are shown
        for (int i = 0; i < totalCount; i++) {
            appIcons.get(i).setVisibility(View.VISIBLE);
            appIcons.get(i).setImageDrawable(FileUtils.getIconFromPackage(apps.get(i).getPackageName(), this));
            // The loop stops after index 5, so a list of 8 apps fills icons 0 to 5 only.
            if (i == 5) {
                break;
            }
        }
        boostingCountView.setText("Boosting " + (currentIndex + 1) + "/" + totalCount + "...");
        percentView.setText("0");
        SystemUtils.setProgressSmooth(0, progressBar, 800);
        if (!overlayAdded) {
            windowManager.addView(rootView, layoutParams);
            overlayAdded = true;
        }
        // An empty list still shows the overlay, then stops at once; keepActivity is true, so
        // onDestroy still calls adController.completed().
        if (apps.size() == 0) {
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").setPackage(getPackageName()).putExtra("STATE", ""));
            stopSelf();
        } else {
            Log.d(TAG, "Perform action detail " + currentIndex + " " + apps.get(currentIndex).getPackageName());
            startActivity(SystemUtils.AppDetailsIntent(apps.get(currentIndex).getPackageName()));
            // The first timeout is armed only after the first details screen has been requested.
            handler.postDelayed(timeoutRunnable, timeoutMillis);
        }
    }

    /**
     * Adds 1 to the total before passing it on, so a total of 0 reaches DoneAdsActivity as 1. The
     * done screen is launched from boostActivity, which must be non-null; the static reference is
     * then cleared.
     */
    private void showAdAndFinish() {
        Intent i = new Intent(getApplicationContext(), DoneAdsActivity.class);
        adController.cleanedSize += 1;
        i.putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, adController.cleanedSize);
        boostActivity.startActivity(i);
        boostActivity.finish();
        boostActivity = null;
    }
}
