/*
 * Static helpers for a cleaner app, with no state shared between calls. They build a settings
 * intent, convert display units, compute RAM and storage usage percentages, request storage
 * permission and prompt for an SD-card root, check whether the accessibility service is enabled or
 * a service is running, and schedule delayed work through JobScheduler or AlarmManager.
 * checkPermissionStorage leads into checkTheSDCardPath once storage access is available.
 * getTopActivity relies on tryGetActivity to keep only events whose source is a registered
 * activity.
 */
package com.soltanor.cleaner.system.alarm;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltanor.cleaner.system.Service.MyAccessibilityService;
import com.soltanor.cleaner.system.Service.TestJobService;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.ForceFinishDialog;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SystemUtils
{
    /**
     * Opens the system app-details screen for pkgName through a package: URI.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it, and the other flags keep it out
     * of recents and show it without animation.
     */
    public static Intent AppDetailsIntent(String pkgName) {
        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Uri uri = Uri.parse("package:" + pkgName);
        appDetailsIntent.setData(uri);
        appDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return appDetailsIntent;
    }
    /**
     * Appends .0 only when the string has neither a dot nor a comma, so 5 becomes 5.0 while 5.5
     * and 5,5 come back unchanged.
     */
    public static String addDecimal(String valueInString) {
        if (valueInString.contains(".")) return valueInString;
        if(valueInString.contains(",")) return valueInString;
        return valueInString+".0";
    }

    /**
     * Returns false when the force_stop lookup through MyAccessibilityService yields an empty
     * string, and true for any other result.
     */
    public static boolean canFindStringBoostInSetting(Context context){
        if (MyAccessibilityService.getSettingsString(context, "force_stop").equals("")){
            return false;
        } else
            return true;
    }
    /**
     * Both the storage_settings and clear_cache_btn_text lookups must be non-empty, otherwise the
     * result is false.
     */
    public static boolean canFindStringCacheInSetting(Context context) {
        if (MyAccessibilityService.getSettingsString(context, "storage_settings").equals("") || MyAccessibilityService.getSettingsString(context, "clear_cache_btn_text").equals("")) {
            return false;
        }else
            return true;
    }

    /**
     * On API 21 and 22 the SD-card check runs at once, and below 23 nothing happens. From 23 on,
     * the check runs only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise the permission
     * is requested and the answer arrives in the activity's permission callback with requestCode.
     */
    public static void checkPermissionStorage(Activity activity, int requestCode){
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
            checkTheSDCardPath(activity);
        }else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // no runtime permission before Marshmallow
        }else if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

        }else {
            checkTheSDCardPath(activity);
        }
    }

    /**
     * Shows the pick-root dialog only if three things hold: the cannot-pick flag is unset, no
     * SD-card URI is stored (null or empty), and StorageUtils reports a nonzero SD-card total.
     * Both reads use the same preference file, once through the activity and once through the
     * application context.
     */
    public static void checkTheSDCardPath(Activity activity){
        if(!activity.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE).
                getBoolean(PreferenceKeys.CANT_PICK_URI_ROOT_SDCARD_KEY, false)) {
            SharedPreferences prefs = activity.getApplicationContext().
                    getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
            String sdCardURI = prefs.getString(PreferenceKeys.URI_KEY, null);
            if ((sdCardURI == null || sdCardURI.equals(""))
                    && (StorageUtils.getSDCardTotal(activity.getApplicationContext()) != 0)) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // the device has an sdcard: the user must pick its root path
                    ForceFinishDialog dialog = new ForceFinishDialog(activity, activity.getString(R.string.pick_root_path_sdcard), true);
                    dialog.show();
                }
            }
        }

    }
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 gives the scale factor, so on a 480 dpi screen 10 dp becomes
        // 10 * 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    public static float convertSpToPixel(float sp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // scaledDensity includes the user's font-size setting, so with density 3 and font scale
        // 1.15, 10 sp gives about 34.5 px.
        float px = sp * metrics.scaledDensity;
        return px;
    }

    public static String getFileExtension(String fileName){
        // lastIndexOf takes the final dot, so archive.tar.gz yields gz. A leading dot, as in
        // .nomedia, or no dot at all yields null.
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex > 0) ? fileName.substring(dotIndex + 1) : null;
    }
    public static int getPercentRamUsage(Context context) {
        // Used share is one minus the free fraction: 1 GB free of 4 GB gives 0.75, then 75 after
        // scaling. The float cast keeps the division from truncating to 0, and intValue later
        // drops any fraction, so 75.9 reports 75.
        Float percentRAMUsage = 1- (float) FileUtils.getFreeRAM(context)/FileUtils.getTotalRAM(context);
        percentRAMUsage = percentRAMUsage * 100;
        return percentRAMUsage.intValue();
    }

    public static int getPercentStorageUsage(Context context) {
        Double percentStorageUsage;
        long totalFreeStorage;
        long totalStorage;
        // When an SD card is present, its free and total space are added to internal storage so
        // usage covers both; otherwise only internal storage counts.
        if (StorageUtils.getSDCardTotal(context) != 0) {
            totalFreeStorage = (StorageUtils.getSDCardFree(context) + StorageUtils.getSystemSpaceFree(context));
            totalStorage = (StorageUtils.getSDCardTotal(context) + StorageUtils.getSystemSpaceTotal(context));
        }else {
            totalFreeStorage = StorageUtils.getSystemSpaceFree(context);
            totalStorage = StorageUtils.getSystemSpaceTotal(context);
        }
        // For 64 total and 16 free, (64 - 16) / 64 * 100 gives 75.0, and intValue then drops any
        // fraction.
        percentStorageUsage = ((double) (totalStorage - totalFreeStorage) / totalStorage * 100);
        return percentStorageUsage.intValue();
    }
    /**
     * Builds a component from the event's package and class names. The class name is returned only
     * when the package manager resolves that component as an activity, so other event sources
     * yield null.
     */
    public static String getTopActivity(AccessibilityEvent event, Context context) {
        ComponentName name = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
        if (tryGetActivity(name, context) != null) {
            return name.getClassName();
        }
        return null;
    }
    public static boolean isAccessibilitySettingsOn(Context context) {
        // Stays 0 if the setting is missing, which leads straight to the final false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(
                ':');
        // ENABLED_ACCESSIBILITY_SERVICES holds a colon-separated list of component names. A match
        // needs both this app's package name and MyAccessibilityService's simple class name inside
        // the same entry.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();
                    Log.d("Accessibility checker", accessabilityService + " " + context.getPackageName()+ " "  + MyAccessibilityService.class.getSimpleName());
                    if (accessabilityService.contains(context.getPackageName()) && accessabilityService.contains(MyAccessibilityService.class.getSimpleName())) {
                        return true;

                    }
                }
            }
        }
        return false;
    }
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every running service the system reports,
        // returning on the first match; the package is not compared.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules TestJobService under job id 3, so a later call replaces a pending job with that
     * id. The job may run no earlier than one day from now and must run within one day plus
     * 45,000,000 ms, which is 12.5 hours.
     */
    @SuppressLint("NewApi")
    public static void scheduleJobStart(Context context) {
        Log.d("Utils", "scheduleJobStart: starts");
        Calendar calendar = new GregorianCalendar();
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now + 900000);
        PersistableBundle bundle = new PersistableBundle();
        ComponentName componentName = new ComponentName(context, TestJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(3, componentName);
        Log.d("Utils", "scheduleJobStart: offset: " + AlarmManager.INTERVAL_DAY);
        Log.d("Utils", "scheduleJobStart: Start Job with delay");
        builder.setMinimumLatency(AlarmManager.INTERVAL_DAY);
        builder.setOverrideDeadline(AlarmManager.INTERVAL_DAY + 45000000);
        builder.setExtras(bundle);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());

    }


    /**
     * From API 11, the bar's progress property is animated from its current value to the target
     * over duration ms, slowing toward the end. Earlier versions jump straight to the value.
     */
    public static void setProgressSmooth(int currentPercentStorage, ProgressBar progressSmooth, int duration) {
        if (Build.VERSION.SDK_INT >= 11) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressSmooth, "progress", currentPercentStorage);
            animation.setDuration(duration);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            progressSmooth.setProgress(currentPercentStorage);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm for one day after the current time that broadcasts the
     * START_TEST_SERVICE action.
     */
    public static void setStartAlarm(Context context) {
        AlarmManager alarmManager;
        PendingIntent pendingIntent;

        //init alarmManager
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent().setAction("START_TEST_SERVICE");
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse the same
        // PendingIntent, so setting the alarm again replaces the one already pending.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar;
        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar = new GregorianCalendar();
        long alarmTime = calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY;
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    /**
     * Shows an OK/Cancel dialog in which only OK runs listenerOK, while Cancel just dismisses it.
     * After the dialog appears, the message and the negative button get an asset font and black
     * text. Any exception there, such as a missing font file, is swallowed, and the dialog stays
     * as already shown.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener listenerOK) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.dialog_ok), listenerOK);
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), null);
        try {
            AlertDialog dialog = builder.show();
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            // Both link and btn look up button2, the negative button, so the font is applied to
            // that one button twice.
            Button link = (Button) dialog.findViewById(android.R.id.button2);
            Button btn = (Button)dialog.findViewById(android.R.id.button2);
            btn.setTextColor(Color.BLACK);
            Typeface  typeface = Typeface.createFromAsset(context.getAssets(), "fonts/UTM Avo.ttf");
            messageText.setTypeface(typeface);
            link.setTypeface(typeface);
            btn.setTypeface(typeface);
            dialog.show();
        }catch (Exception e){

        }
    }

    /**
     * Returns null instead of throwing when the component is not a known activity. Flags 0 asks
     * for no extra metadata.
     */
    public static ActivityInfo tryGetActivity(ComponentName componentName, Context context) {
        try {
            return context.getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
