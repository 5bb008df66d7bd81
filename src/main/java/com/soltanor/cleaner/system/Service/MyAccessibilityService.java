/*
 * An accessibility service that other parts of the app drive over broadcasts.
 * BROADCAST_CHANGE_STATE sets state, and that choice of mode decides what onAccessibilityEvent
 * does. In FORCE_STOP it clicks the force-stop button on the Settings app-details screen and then
 * the confirm button. CLEAN_CACHE opens the storage entry and clicks clear cache, and
 * CLOSE_SETTING presses back until Settings is gone, then stops the two advanced services. Button
 * labels are looked up in the Settings app's own string resources, with fixed view ids or English
 * text as fallbacks. When it is done with a screen it sends BROADCAST_ACCESSIBILITY, and receivers
 * live from onServiceConnected to onDestroy.
 */
package com.soltanor.cleaner.system.Service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.soltanor.cleaner.system.alarm.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class MyAccessibilityService extends AccessibilityService {
    /** The signature permission (see the manifest) that a sender of the services' broadcasts must hold. */
    public static final String DRIVE_PERMISSION = "com.soltanor.cleaner.system.optimizer.lite.permission.DRIVE_ACCESSIBILITY";
    public String logTag = "MyAccessibilityService";
    /**
     * "" means idle, since no branch matches. A state broadcast without the STATE extra makes it
     * null, and then every event is ignored.
     */
    private String state = "";
    /**
     * Created with the service on the main thread. It runs the delayed button searches for
     * Settings screens.
     */
    private Handler handler = new Handler();

    /**
     * Two-step toggle for FORCE_STOP. When false, the next found button is clicked and the flag is
     * set. When true, the next found button triggers back plus BROADCAST_ACCESSIBILITY and the
     * flag is cleared.
     */
    private boolean actionPending = false;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            state = intent.getStringExtra("STATE");
        }
    };

    /**
     * Presses back twice at once for each BROADCAST_BACK_TAP.
     */
    private BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onReceive(Context context, Intent intent) {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        }
    };

    /**
     * Counted from when the broadcast arrives: back at 400, 700 and 950 ms, then the recent-apps
     * screen at 1200 ms.
     */
    private BroadcastReceiver multiBackReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onReceive(Context context, Intent intent) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                }
            }, 400);

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                }
            }, 700);

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                }
            }, 950);

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                }
            }, 1200);
        }
    };

    /**
     * Tries each lookup in turn and returns the first non-empty list. The order is the Settings
     * "force_stop" label, then "finish_application", then a position-based view id, then
     * force_stop_button, then two vendor-specific view ids.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private List<AccessibilityNodeInfo> findForceStopButtons(AccessibilityNodeInfo rootNodeInfo) {
        List<AccessibilityNodeInfo> list = new ArrayList<>();
        String forceStop = getSettingsString(getApplicationContext(), "force_stop");

        // "" means getSettingsString found no such resource, so the text search is skipped.
        if (!forceStop.equals("")) {
            list = rootNodeInfo.findAccessibilityNodeInfosByText(forceStop);
        }

        if (list.size() == 0) {
            String finishApplication = getSettingsString(getApplicationContext(), "finish_application");
            if (!finishApplication.equals("")) {

                list = rootNodeInfo.findAccessibilityNodeInfosByText(finishApplication);
            }
        }

        if (list.size() == 0) {
            String buttonId = "";
            // On API 23 and above the Settings force-stop view id used is right_button; below that
            // it is left_button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buttonId = "right_button";
            }
            else {
                buttonId = "left_button";
            }

            list = rootNodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/"+buttonId);
        }

        if (list.size() == 0) {
            list = rootNodeInfo.findAccessibilityNodeInfosByViewId("com.android.settings:id/force_stop_button");
        }

        if (list.size() == 0) {
            list = rootNodeInfo.findAccessibilityNodeInfosByViewId("miui:id/v5_icon_menu_bar_primary_item");
        }

        if (list.size() == 0) {
            list = rootNodeInfo.findAccessibilityNodeInfosByViewId("com.zui.appsmanager:id/force_stop");
        }


        return list;
    }

    /**
     * Searches by the Settings "clear_cache_btn_text" label and falls back to the literal English
     * "Clear Cache" when that resource is missing.
     */
    private List<AccessibilityNodeInfo> findClearCacheButtons(AccessibilityNodeInfo rootNodeInfo) {
        String clearCacheButton = getSettingsString(getApplicationContext(), "clear_cache_btn_text");
        if (!clearCacheButton.equals("")) {
            Log.d(logTag, "find string for btn clear cache: " + clearCacheButton);
        }
        else {
            clearCacheButton = "Clear Cache";
        }

        return rootNodeInfo.findAccessibilityNodeInfosByText(clearCacheButton);
    }

    /**
     * Same pattern as the clear-cache lookup, using the "storage_settings" label with "Storage" as
     * the fallback.
     */
    private List<AccessibilityNodeInfo> findStorageButtons(AccessibilityNodeInfo rootNodeInfo) {
        String storageButton = getSettingsString(getApplicationContext(), "storage_settings");
        if (!storageButton.equals("")) {
            Log.d(logTag, "find string for storage: " + storageButton);
        }
        else {
            storageButton = "Storage";
        }

        return rootNodeInfo.findAccessibilityNodeInfosByText(storageButton);
    }


    /**
     * Resolves the Settings package from the app-details intent and loads that package's
     * Resources. It then looks resourceName up as a string there. The result is "" when the id is
     * 0 or when any step throws, including a null component from resolveComponent.
     */
    public static String getSettingsString(Context context, String resourceName) {
        String foundString = "";
        //Look the string up in the settings app's resources; an empty string is returned if it is not found
        try {
            //Resolve the package and activity for the settings app
            ComponentName componentName = resolveComponentFromSettings(context);
            PackageManager pm = context.getPackageManager();
            Resources settingsResources = pm.getResourcesForApplication(componentName.getPackageName());
            //If the resource identifier is found then get the string
            int stringId = settingsResources.getIdentifier(resourceName, "string", componentName.getPackageName());
            if (stringId != 0) {
                foundString = settingsResources.getString(stringId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return foundString;
    }
    //Resolve the package and activity for the settings app
    public static ComponentName resolveComponent(Context context, Intent intent) {
        // Returns null when no activity handles the intent. For an activity alias, the name is
        // replaced by its targetActivity. If getActivityInfo throws NameNotFoundException, the
        // unresolved name is kept.
        PackageManager pm = context.getPackageManager();
        ComponentName name = intent.resolveActivity(pm);
        if (name == null) {
            return null;
        }
        try {
            ActivityInfo actInfo = pm.getActivityInfo(name, 0);
            if (actInfo.targetActivity != null) {
                name = new ComponentName(name.getPackageName(), actInfo.targetActivity);
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return name;
    }

    /**
     * This app's own package is used as the intent data. Only the package of the resolved
     * component is used afterward.
     */
    public static ComponentName resolveComponentFromSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return resolveComponent(context, intent);
    }

    /**
     * Acts only while AdvancedBoosterService is running. It sends BROADCAST_ALLOW_ACCESSIBILITY
     * and presses back. After 1000 ms it presses back again, and 500 ms after that it broadcasts
     * again with SHOULD_BOOST=true, 1.5 s after the start.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void autoBoostDevice() {
        if (SystemUtils.isServiceRunning(getApplicationContext(), AdvancedBoosterService.class)) {

            Log.d(logTag, "advanced service is running");
            sendBroadcast(new Intent().setAction("BROADCAST_ALLOW_ACCESSIBILITY"));
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("SHOULD_BOOST", true);
                            intent.setAction("BROADCAST_ALLOW_ACCESSIBILITY");
                            sendBroadcast(intent);
                        }
                    }, 500);
                }
            }, 1000);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        Log.d(logTag, "State: " + state);

        Log.d(logTag, "enter accessibility event " + event.getPackageName() + " " + event.getClassName() + " " + event.getText().toString());
        // A null state is dropped before any mode is checked.
        if (state == null) {
            return;
        }

        if (state.equals("FORCE_STOP")) {
            if (event.getSource() == null) {
                return;
            }
            // Events from Settings are searched for buttons. Any other package falls to the else
            // branch below.
            if (event.getPackageName().equals("com.android.settings")) {
                final AccessibilityNodeInfo source = event.getSource();
                // The event's source node is captured now and searched for force-stop buttons 900
                // ms later on the main handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void run() {
                        //force stop section
                        List<AccessibilityNodeInfo> infos = findForceStopButtons(source);
                        if (infos != null && !infos.isEmpty()) {
                            for (int j = 0; j < infos.size(); j++) {
                                AccessibilityNodeInfo info = infos.get(j);
                                // Only nodes whose class is android.widget.Button are clicked;
                                // other matches are skipped.
                                if (info.getClassName().equals("android.widget.Button")) {
                                    if (!actionPending) {
                                        info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                        actionPending = true;
                                    }
                                    else {
                                        // Back is pressed 14 ms later. The broadcast goes out and
                                        // the toggle resets at once.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                            }
                                        }, 14);

                                        sendBroadcast(new Intent().setAction("BROADCAST_ACCESSIBILITY"));
                                        actionPending = false;
                                    }

                                    info.recycle();
                                }
                            }
                        }
                    }
                }, 900);

                List<AccessibilityNodeInfo> infos = null;

                //ok button section
                if (event.getText() != null && event.getText().size() == 4) {
                    // When the event carries exactly four text entries, the fourth is used as the
                    // label of the confirm button in the event's source. Matching buttons are
                    // clicked at once, without the 900 ms delay.
                    infos = event.getSource().findAccessibilityNodeInfosByText(event.getText().get(3).toString());
                }
                if (infos != null && !infos.isEmpty()) {

                    for (int j = 0; j < infos.size(); j++) {
                        AccessibilityNodeInfo info = infos.get(j);
                        if (info.getClassName().equals("android.widget.Button")) {
                            info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                        }

                        info.recycle();
                    }
                }
            }
            else {
                SystemUtils.getTopActivity(event, getApplicationContext());
                // Events from this app or the system UI are left alone. Any other package gets one
                // back press, the broadcast, and a reset of actionPending.
                if (event.getPackageName().equals(getPackageName()) || event.getPackageName().equals("com.android.systemui")) {
                    // events from this app or the system UI are ignored
                }
                else {
                    this.performGlobalAction(GLOBAL_ACTION_BACK);

                    Intent intent = new Intent();
                    sendBroadcast(intent.setAction("BROADCAST_ACCESSIBILITY"));
                    actionPending = false;
                }

            }
        }
        else if (state.equals("CLEAN_CACHE")) {
            // In CLEAN_CACHE, a Settings event's source is searched 900 ms later, first for the
            // storage entry and then for clear cache, in the same run.
            if (event.getSource() == null) {
                return;
            }
            if (event.getPackageName().equals("com.android.settings")) {
                final AccessibilityNodeInfo source = event.getSource();
                handler.postDelayed(new Runnable() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void run() {
                        //storage section
                        List<AccessibilityNodeInfo> infos = findStorageButtons(source);
                        if (infos != null && !infos.isEmpty()) {
                            Log.d(logTag, "perform storage click. size: " + infos.size());

                            AccessibilityNodeInfo info = infos.get(0);

                            // The storage label's parent is clicked. If it has no parent,
                            // BROADCAST_ACCESSIBILITY is sent instead.
                            if (info.getParent() != null) {
                                info.getParent().performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            }
                            else {
                                sendBroadcast(new Intent().setAction("BROADCAST_ACCESSIBILITY"));
                            }

                            info.recycle();

                        }

                        //clear cache section
                        infos = findClearCacheButtons(source);
                        if (infos != null && !infos.isEmpty()) {
                            Log.d(logTag, "perform clear cache click");

                            AccessibilityNodeInfo info = infos.get(0);
                            info.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            info.recycle();

                            // Two back presses 10 ms after the clear-cache click. The broadcast
                            // below is sent immediately, before they run.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                                }
                            }, 10);

                            sendBroadcast(new Intent().setAction("BROADCAST_ACCESSIBILITY"));
                        }
                    }
                }, 900);
            }
            else {
                SystemUtils.getTopActivity(event, getApplicationContext());
                if (event.getPackageName().equals(getPackageName()) || event.getPackageName().equals("com.android.systemui")) {
                    // events from this app or the system UI are ignored
                }
                else {
                    Log.d(logTag, "Not in setting activity. quit");
                    this.performGlobalAction(GLOBAL_ACTION_BACK);
                    Intent intent = new Intent();
                    sendBroadcast(intent.setAction("BROADCAST_ACCESSIBILITY"));
                    actionPending = false;
                }
            }
        }
        else if (state.equals("CLOSE_SETTING")) {
            // In CLOSE_SETTING, each Settings event with a source gets one back press. The first
            // event from any other package, this app included, resets state to "" and stops both
            // advanced services.
            if (event.getSource() == null) {
                return;
            }

            if (event.getPackageName().equals("com.android.settings")) {
                Log.d(logTag, "close setting activity");

                this.performGlobalAction(GLOBAL_ACTION_BACK);
                actionPending = false;
            }
            else {
                state = "";
                stopService(new Intent(this, AdvancedBoosterService.class));
                stopService(new Intent(this, AdvancedCacheService.class));

            }
        }
    }

    /**
     * All three receivers are unregistered inside one try, so the first exception ends the attempt
     * and is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(stateReceiver);
            unregisterReceiver(backReceiver);
            unregisterReceiver(multiBackReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInterrupt() {

    }

    /**
     * autoBoostDevice runs before state is reset and before the receivers are registered.
     */
    @Override
    protected void onServiceConnected() {
        Log.d(logTag, "service connected");
        super.onServiceConnected();

        autoBoostDevice();
        state = "";
        registerAppReceiver(stateReceiver, new IntentFilter("BROADCAST_CHANGE_STATE"));
        registerAppReceiver(backReceiver, new IntentFilter("BROADCAST_BACK_TAP"));
        registerAppReceiver(multiBackReceiver, new IntentFilter("BROADCAST_MULTI_BACK_TAP"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 an export flag is passed. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out; below it, the app's signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter, DRIVE_PERMISSION, null);
        }
    }

}
