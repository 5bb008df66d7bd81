/*
 * Runs an advanced cache clean: startAdvancedCleanCache takes a list of apps and an activity,
 * covers the screen with a progress overlay and opens the system details page of the first app.
 * Each BROADCAST_ACCESSIBILITY broadcast moves to the next app and restarts a timeout, while
 * BROADCAST_BACK, the close button, the home watcher's interrupt and the timeout clear
 * needShowDone and stop the service. Static fields such as activity, needShowDone and moveDelay
 * carry state across these paths. On destroy, a still-set needShowDone marks the ad step complete,
 * the AdManager callbacks check that before showing the ad or the done screen, and the overlay is
 * removed after moveDelay ms.
 */
package com.soltanor.cleaner.system.Service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
import com.soltanor.cleaner.system.event.HomeKeyWatcher;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.List;

public class AdvancedCacheService extends Service implements AdManager.AdListener {
    /**
     * Static so the receivers and callbacks can finish it; set by startAdvancedCleanCache and
     * released in onDestroy when no done screen is due, or else in openDoneScreen.
     */
    public static Activity activity;
    /**
     * True from startAdvancedCleanCache until the last app is passed or the service is destroyed;
     * static, so other classes can read it.
     */
    public static boolean cleaning = false;
    private View overlayView;
    // The variables to provide functionality for customized layout
    private WindowManager.LayoutParams layoutParams;
    private LayoutInflater layoutInflater;
    public static WindowManager windowManager;
    // Effect objects
    private TextView countText;
    private TextView percentText;
    private ProgressBar progressBar;
    private ArrayList<ImageView> appIcons = new ArrayList<ImageView>();
    private HomeKeyWatcher homeKeyWatcher;
    // The application variables
    private List<AppInfo> apps;
    /**
     * currentIndex is the position in apps whose details page is open; totalCount is the list size
     * when the run starts.
     */
    private int currentIndex, totalCount;
    /**
     * Sum of getCleanSize over the run's apps, handed to the done screen as its cleaned size.
     */
    private long totalSize = 0L;
    /**
     * Delay in ms before onDestroy removes the overlay: 400 at start, 1000 after reset, 1400 after
     * a back tap or long home press, 1500 after the close button.
     */
    public static int moveDelay = 1000;
    boolean adShowing = false;
    AdManager.AdState state = AdManager.AdState.Loading;
    /**
     * Milliseconds each app's details page may stay open before timeoutTask ends the run;
     * restarted after each advance.
     */
    private int timeout = 10000;
    AdManager adHelper;
    // Internal binder
    private IBinder binder = new LocalBinder();
    private Handler handler;

    /**
     * For initialize ad helper
     */
    private void initAdHelper() {
        // Created once, from whichever of onCreate, onBind or onStartCommand runs first; it uses
        // the activity when one is set, otherwise the service.
        if (adHelper == null)
            adHelper = new AdManager(activity == null ? this : activity, this);
    }

    /**
     * The method to setup views on first init
     */
    private void setupViews() {
        ImageView exit = (ImageView) overlayView.findViewById(R.id.img_close);
        // The close button ends the run without the done screen; stopSelf and the timeout removal
        // run 400 ms later, after the state broadcast and the finish call.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "X pressed");
                sendBroadcast(new Intent()
                        .setAction("BROADCAST_CHANGE_STATE")
                        .putExtra("STATE", "CLOSE_SETTING"));
                needShowDone = false;
                moveDelay = 1500;
                try {
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopSelf();
                                handler.removeCallbacks(timeoutTask);
                            }
                        }, 400);
            }
        });

        // Bind all dynamic views
        countText = (TextView) overlayView.findViewById(R.id.txt_boosting_count);
        percentText = (TextView) overlayView.findViewById(R.id.txt_percent_boosting);
        progressBar = (ProgressBar) overlayView.findViewById(R.id.progress_boosting);
        appIcons.add((ImageView) overlayView.findViewById(R.id.img_app_1));
        appIcons.add((ImageView) overlayView.findViewById(R.id.img_app_2));
        appIcons.add((ImageView) overlayView.findViewById(R.id.img_app_3));
        appIcons.add((ImageView) overlayView.findViewById(R.id.img_app_4));
        appIcons.add((ImageView) overlayView.findViewById(R.id.img_app_5));
        appIcons.add((ImageView) overlayView.findViewById(R.id.img_app_6));
        // Endless rotation of the circle image around its own centre, one full turn every 1200 ms.
        RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(1200);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        ImageView iv = (ImageView) overlayView.findViewById(R.id.img_circle_boosting);
        iv.startAnimation(anim);
    }

    // Reset the flags
    private void resetState() {
        // Called only from onCreate; it clears the run fields and puts moveDelay and timeout back
        // to their defaults.
        cleaning = false;
        needShowDone = true;
        apps = new ArrayList<>();
        currentIndex = 0;
        totalCount = 0;
        totalSize = 0L;
        moveDelay = 1000;
        timeout = 10000;
    }

    /**
     * Open the done screen at cleaning cache done
     */
    private void openDoneScreen() {
        // Needs a non-null activity, because the screen is started from it and then finished; it
        // is released here. The cleaned byte total travels as an extra.
        Intent intent = new Intent(getApplicationContext(), DoneAdsActivity.class);
        intent.putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, totalSize);
        activity.startActivity(intent);
        activity.finish();
        activity = null;
    }

    public static String TAG = "AdvancedCacheService";
    /**
     * Static and true by default; each path that ends a run early sets it false, and onDestroy
     * reads it to decide whether the done screen is still due.
     */
    public static boolean needShowDone = true;

    @Override
    public void ADIsClosed() {
        // isCompleted is reached through completed(), which onDestroy calls while needShowDone
        // holds; only then does closing the ad lead to the done screen.
        if (adHelper.isCompleted) openDoneScreen();
    }

    @Override
    public void ADLoaded() {
        // An ad that loads before the run is marked complete isn't shown here.
        if (adHelper.isCompleted)
            adHelper.showAdd();
    }

    /**
     * For binding to this service
     */
    public class LocalBinder extends Binder {
        public AdvancedCacheService getService() {
            return AdvancedCacheService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        initAdHelper();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAdHelper();
        Log.d(TAG, "register service advanced boost");
        // Both receivers are unregistered in onDestroy, so registration must stay paired with
        // that. Only this app holds the permission, so other apps can't drive the clean.
        registerReceiver(accessibilityReceiver, new IntentFilter("BROADCAST_ACCESSIBILITY"), MyAccessibilityService.DRIVE_PERMISSION, null);
        registerReceiver(closeReceiver, new IntentFilter("BROADCAST_BACK"), MyAccessibilityService.DRIVE_PERMISSION, null);        /*Create an instance of window manager*/
        windowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        /*Setup the window layout param*/
        int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // Full-screen translucent overlay that doesn't take key focus, so the settings pages
        // beneath it keep focus while they are covered.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;

        /* LayoutInflater instance to render floating view on screen */
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated once per service instance and reused; startAdvancedCleanCache adds it to the
        // window and onDestroy removes it.
        overlayView = layoutInflater.inflate(R.layout.service_boosting_advanced, null);
        resetState();
        setupViews();
        // Handler on the main thread, used for timeoutTask; since it is created here,
        // startAdvancedCleanCache needs onCreate to have run.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy service. Time to move view: " + moveDelay);
        handler.removeCallbacks(timeoutTask);
        unregisterReceiver(accessibilityReceiver);
        unregisterReceiver(closeReceiver);
        if (homeKeyWatcher != null) homeKeyWatcher.stopWatch();
        try {
            if (overlayView != null) {
                // needShowDone is still true only when none of the close, back, interrupt or
                // timeout paths cleared it; then the ad step is marked complete.
                if (needShowDone) {
                    Log.d(TAG, "enter need to show done");
                    adHelper.completed();
                }
                // While the done screen is still to come (the ad step may end after destroy),
                // openDoneScreen needs the activity and releases it itself.
                if (!needShowDone) activity = null;
                cleaning = false;
                // Removal waits moveDelay ms; a failure such as the view not being attached is
                // caught and logged.
                new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "remove view in service");
                                try {
                                    windowManager.removeView(overlayView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, moveDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initAdHelper();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Each call stops the earlier watcher and creates a new one, which onDestroy stops.
     */
    public void setUpWatcher() {
        if (homeKeyWatcher != null) homeKeyWatcher.stopWatch();
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setOnHomePressedListener(new HomeKeyWatcher.HomeKeyListener() {
            @Override
            public void onHomeLongPressed() {
                Log.d(TAG, "Long home pressed");
                // A long press lengthens the overlay's removal delay to 1400 ms before asking for
                // multiple back taps.
                moveDelay = 1400;
                sendBroadcast(new Intent()
                        .setAction("BROADCAST_CHANGE_STATE")
                        .putExtra("STATE", ""));
                sendBroadcast(new Intent().setAction("BROADCAST_MULTI_BACK_TAP"));
            }

            @Override
            public void onHomePressed() {
                Log.d(TAG, "Home pressed");
                sendBroadcast(new Intent()
                        .setAction("BROADCAST_CHANGE_STATE")
                        .putExtra("STATE", ""));
                sendBroadcast(new Intent().setAction("BROADCAST_BACK_TAP"));
            }

            @Override
            public void onInterruptPressed() {
                // An interrupt ends the run without the done screen and cancels the pending
                // timeout before stopping.
                needShowDone = false;
                activity.finish();
                handler.removeCallbacks(timeoutTask);
                stopSelf();
            }
        });
        homeKeyWatcher.startWatch();
    }

    /**
     * Starts a run over running with ac as the activity to finish later; the accessibility service
     * is started and sent the CLEAN_CACHE state before the first details page opens.
     */
    public void startAdvancedCleanCache(List<AppInfo> running, Activity ac) {
        activity = ac;
        cleaning = true;
        needShowDone = true;
        moveDelay = 400;
        try {
            Answers.getInstance().logCustom(new CustomEvent("Boost & Clean Advanced").putCustomAttribute("Clean Cache", "Clean single app"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setUpWatcher();
        Log.d(TAG, "send intent to start accessibility service");
        startService(new Intent(this, MyAccessibilityService.class));
        sendBroadcast(new Intent()
                .setAction("BROADCAST_CHANGE_STATE")
                .putExtra("STATE", "CLEAN_CACHE"));
        // apps holds the caller's own list object, so the receivers read that same list.
        apps = running;
        // totalSize counts this run only.
        totalSize = 0L;
        for (AppInfo app : running)
            totalSize += app.getCleanSize();

        totalCount = running.size();
        currentIndex = 0;
        // Shows at most six icons: with 8 apps, indices 0 to 5 are filled and the loop breaks at i
        // == 5; with 3 apps it stops after index 2.
        for (int i = 0; i < totalCount; i++) {
            appIcons.get(i).setVisibility(View.VISIBLE);
            appIcons.get(i).setImageDrawable(FileUtils.getIconFromPackage(running.get(i).getPackageName(), this));
            if (i == 5) break; // maximum 6 icons
        }

        // Begins at the first app, e.g. "Cleaning 1/4..." for four apps.
        countText.setText("Cleaning " + (currentIndex + 1) + "/" + totalCount + "...");
        percentText.setText("0");
        SystemUtils.setProgressSmooth(0, progressBar, 800);

        /*Add the view to the window*/
        Log.d(TAG, "add view in window manager");
        try {
            // Adding a view that is already attached throws IllegalStateException, which is caught
            // and logged.
            windowManager.addView(overlayView, layoutParams);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // With no apps the run ends at once; the overlay was still added, so onDestroy removes it
        // after moveDelay.
        if (running.size() == 0) {
            sendBroadcast(new Intent()
                    .setAction("BROADCAST_CHANGE_STATE")
                    .putExtra("STATE", ""));
            stopSelf();
        } else {
            Log.d(TAG, "Perform action detail " + currentIndex + " " + running.get(currentIndex).getPackageName());
            startActivity(SystemUtils.AppDetailsIntent(running.get(currentIndex).getPackageName()));
            // The timeout begins once the first details page is requested.
            handler.postDelayed(timeoutTask, timeout);
        }
    }

    // The receivers will receive the broadcast the close all setting windows and detects action from users
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Back tap recognize");
            moveDelay = 1400;
            needShowDone = false;
            sendBroadcast(new Intent()
                    .setAction("BROADCAST_CHANGE_STATE")
                    .putExtra("STATE", "CLOSE_SETTING"));
            if (apps.size() != 0)
                startActivity(SystemUtils.AppDetailsIntent(apps.get(currentIndex >= apps.size() ? apps.size() - 1 : currentIndex).getPackageName()));
            try {
                // activity may already be null after openDoneScreen or onDestroy; the resulting
                // NullPointerException is caught.
                activity.finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            stopSelf();
            handler.removeCallbacks(timeoutTask);
        }
    };

    /**
     * Each broadcast marks the current app as done and opens the next app's details page.
     */
    private BroadcastReceiver accessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Move to next app
            currentIndex++;
            if (apps.size() > currentIndex && apps.size() != 0) {
                Log.d(TAG, "Perform action detail " + currentIndex + " " + apps.get(currentIndex).getPackageName());
                startActivity(SystemUtils.AppDetailsIntent(apps.get(currentIndex).getPackageName()));
                // Percent counts finished apps: at currentIndex 2 of 5 it is (int)(2 / 5 * 100) =
                // 40; the float division keeps it from truncating to 0.
                int percent = (int) (currentIndex * 1.0f / totalCount * 100);
                // Shows the app now open, e.g. "Cleaning 3/5..." at currentIndex 2.
                countText.setText("Cleaning " + (currentIndex + 1 > totalCount ? totalCount : currentIndex + 1) + "/" + totalCount + "...");
                percentText.setText("" + percent);
                SystemUtils.setProgressSmooth(percent, progressBar, 800);
                handler.removeCallbacks(timeoutTask);
                // Restarting the timeout gives each app a full timeout period.
                handler.postDelayed(timeoutTask, timeout);
            } else {
                // Past the last app: the bar shows 100, the settings are told to close and the
                // timeout is cancelled, but the service isn't stopped here.
                Log.d(TAG, "applications running is empty");
                countText.setText("Cleaning " + totalCount + "/" + totalCount + "...");
                percentText.setText("100");
                SystemUtils.setProgressSmooth(100, progressBar, 800);
                sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "CLOSE_SETTING"));
                cleaning = false;
                handler.removeCallbacks(timeoutTask);
            }
        }
    };

    /**
     * Ends a run when no accessibility broadcast arrives within timeout ms; it clears needShowDone
     * so no done screen follows, and finishes activity only when it is set.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "stop service in call back time out");
            try {
                Answers.getInstance().logCustom(new CustomEvent("Boost & Clean Advanced").putCustomAttribute("Clean Cache", "Stop service call back time out"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            AdvancedCacheService.needShowDone = false;
            sendBroadcast(new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", ""));
            if (activity != null) activity.finish();
            stopSelf();
        }
    };
}
