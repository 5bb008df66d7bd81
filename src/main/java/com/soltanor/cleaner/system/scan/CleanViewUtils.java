/*
 * Static helpers that keep scan-result selections and the clean screen's labels in step. The check
 * and uncheck methods flip the clean flag on AppInfo entries, store the list back into its
 * AppGroupItem, update the group's clean-all flag and recompute its selected size through
 * computeListSizeClean. The text-update methods then read those groups and show the totals as
 * formatted by FileUtils. Other helpers attach icons to scan entries, build a single summary row
 * for empty folders, animate the clean button and the progress bar, and count per-package boost
 * unchecks in shared preferences.
 */
package com.soltanor.cleaner.system.scan;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.EmptyFoldersDialog;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods for clean view
 */

public class CleanViewUtils {
    /**
     * Shows the checked total of the three groups twice: alone, and after the clean button's label
     * text. Each group's sum is recomputed for each view.
     */
    public static void changeTextSizeChoosingTotal(AppCompatActivity activity, AppGroupItem cacheGroup, AppGroupItem emptyFolderGroup, AppGroupItem apkGroup){
        TextView sizeChooseScanning = (TextView) activity.findViewById(R.id.sizeChooseScanning);
        sizeChooseScanning.setText(FileUtils.convertFileSize(computeListSizeClean(cacheGroup.getAppScans()) + computeListSizeClean(emptyFolderGroup.getAppScans()) + computeListSizeClean(apkGroup.getAppScans())));

        TextView txtClean = (TextView) activity.findViewById(R.id.txtClean);
        txtClean.setText(activity.getResources().getString(R.string.btn_clean) + FileUtils.convertFileSize(computeListSizeClean(cacheGroup.getAppScans()) + computeListSizeClean(emptyFolderGroup.getAppScans()) + computeListSizeClean(apkGroup.getAppScans())));
    }

    /**
     * Refreshes the suggested-clean figures first, then fills the "/ total" label. That total
     * counts every entry, checked or not.
     */
    public static void changeTextSizeSuggestedBoost(Activity activity, List<AppGroupItem> list){
        changeTextSizeSuggestedClean(activity, list);
        TextView txtSize = (TextView) activity.findViewById(R.id.txt_size_suggested_boost);
        txtSize.setText("/ " + FileUtils.convertFileSize(computeSizeCleanSuggested(list)));
    }

    /**
     * Splits one suggested total into a rounded number and a unit across two TextViews. The total
     * is computed once for each view.
     */
    public static void changeTextSizeSuggestedClean(Activity activity, List<AppGroupItem> list) {
        TextView txtSize = (TextView) activity.findViewById(R.id.sizeSuggestedScanning);
        txtSize.setText(FileUtils.roundFileSize(computeSizeCleanSuggested(list)));
        TextView txtUnit = (TextView) activity.findViewById(R.id.unitSuggestedScanning);
        txtUnit.setText(FileUtils.computeFileSizeUnit(computeSizeCleanSuggested(list)));
    }

    /**
     * The loop breaks at the first unchecked entry and sets clean-all true only when it reaches
     * the last index without breaking. Example: flags [true, false, true] break at i=1, so
     * clean-all becomes false.
     */
    public static void checkItem(ArrayList<AppInfo> list, int position, AppGroupItem app_item){
        list.get(position).setClean(true);
        app_item.setAppScans(list);
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).isClean() == false){
                app_item.setCleanAll(false);
                break;
            }
            if(i == list.size() - 1)
                app_item.setCleanAll(true);
        }
        app_item.setCleanKindSize(computeListSizeClean(list));
    }

    /**
     * Clean-all is set true even if the list is empty.
     */
    public static void checkList(ArrayList<AppInfo> list, AppGroupItem app_item){
        for(AppInfo ai : list){
            ai.setClean(true);
        }
        app_item.setAppScans(list);
        app_item.setCleanAll(true);
        app_item.setCleanKindSize(computeListSizeClean(list));
    }

    /**
     * Adds getCleanSize only for entries flagged clean, and an empty list gives 0. Example: sizes
     * 100 (checked), 50 (unchecked) and 30 (checked) give 130.
     */
    public static long computeListSizeClean(ArrayList<AppInfo> list){
        long listSize = 0;

        for(AppInfo ai : list)
            if (ai.isClean())
                listSize += ai.getCleanSize();

        return listSize;
    }

    /**
     * Unlike computeListSizeClean, this ignores the clean flag and adds every entry of all three
     * groups.
     */
    public static long computeSizeCleanSuggested(AppGroupItem cacheGroup, AppGroupItem emptyFolderGroup, AppGroupItem apkGroup){
        long size = 0;
        for(AppInfo appinfo : cacheGroup.getAppScans()){
            size += appinfo.getCleanSize();
        }

        for(AppInfo appinfo : emptyFolderGroup.getAppScans()){
            size += appinfo.getCleanSize();
        }

        for(AppInfo appinfo : apkGroup.getAppScans()){
            size += appinfo.getCleanSize();
        }
        return size;
    }

    /**
     * Applies the same all-entries rule to any number of groups. An empty list returns 0.
     */
    public static long computeSizeCleanSuggested(List<AppGroupItem> list) {
        long size = 0;
        for (AppGroupItem item : list) {
            for (AppInfo appinfo : item.getAppScans()) {
                size += appinfo.getCleanSize();
            }
        }
        return size;
    }

    /**
     * The two animations, the button and its frame are looked up once and captured by the
     * listener, so every scroll event reuses them.
     */
    public static void setCleanBtnBehaviorWhenScroll(RecyclerView recyclerView, Activity activity){
        final Button button = (Button) activity.findViewById(R.id.btnClean);
        final Animation slide_show = AnimationUtils.loadAnimation(activity.getApplication(), R.anim.btn_clean_show);
        final Animation slide_hide = AnimationUtils.loadAnimation(activity.getApplication(), R.anim.btn_clean_hide);
        final RelativeLayout frameLayout = (RelativeLayout) activity.findViewById(R.id.frame_btn_clean);

        // Hide the clean button while scrolling down, show it again when scrolling up.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Clickability doubles as the visibility flag. The hide animation starts only on
                // the first downward step larger than 10 while the button is still clickable, so
                // later scroll events don't restart it. A step of 1 to 10 changes nothing.
                if (dy > 10) {
                    if (button.isClickable())
                        frameLayout.startAnimation(slide_hide);
                    button.setClickable(false);
                }
                // Any upward movement restores the button, and the show animation runs only if it
                // was hidden.
                if (dy < 0) {
                    if (!button.isClickable())
                        frameLayout.startAnimation(slide_show);
                    button.setClickable(true);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Sets icons in place and returns the same list object the group holds. Kind 3 entries get
     * their icon from getApkAppIcon. Other kinds skip entries with a null or empty package name,
     * which leaves their icon as it was.
     */
    public static ArrayList<AppInfo> setIconToApps(Context context, AppGroupItem app_item){
        ArrayList<AppInfo> apps = app_item.getAppScans();
        for(AppInfo ai : app_item.getAppScans()){
            Drawable d;
            if(app_item.getCleanKind() == 3){
                d = FileUtils.getApkAppIcon(context, ai.getPackageName());
            }
            else{
                if(ai.getPackageName() == null || ai.getPackageName().equals("")){
                    continue;
                }
                d = FileUtils.getIconFromPackage(ai.getPackageName(), context);
            }
            ai.setIcon(d);
        }
        return apps;
    }

    /**
     * Collapses the folders into one summary row and uses the input only for its count. Example: 3
     * folders give "3 Empty Folders", while 0 or 1 use the singular form. The row gets size 0 and
     * scan kind 2.
     */
    public static ArrayList<AppInfo> setIconToEmptyFolder(Context context, ArrayList<AppInfo> emptyFolders) {
        ArrayList<AppInfo> apps = new ArrayList<>();

        int numberEmptyFolders = emptyFolders.size();
        AppInfo app = new AppInfo();
        if (numberEmptyFolders == 1 || numberEmptyFolders == 0)
            app.setAppName(numberEmptyFolders + " Empty Folder");
        else app.setAppName(numberEmptyFolders + " Empty Folders");
        app.setIcon(context.getResources().getDrawable(R.drawable.ic_empty));
        app.setAdvice("Clean");
        app.setAppScanKind(2);
        app.setCleanSize(0L);
        apps.add(app);
        return apps;
    }

    /**
     * On Honeycomb and later, the bar animates from its current progress to percentRatio over 1000
     * ms with deceleration. Older versions jump straight to the value. The percent label updates
     * at once either way.
     */
    public static void setProgressCleaning(int percentRatio, ProgressBar progressBar, TextView txtCleaningPercent){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            ObjectAnimator mProgressBarAnimator = ObjectAnimator.ofInt(progressBar, "progress", percentRatio);
            mProgressBarAnimator.setDuration(1000);
            mProgressBarAnimator.setInterpolator(new DecelerateInterpolator());
            mProgressBarAnimator.start();
        }
        else {
            progressBar.setProgress(percentRatio);
        }
        txtCleaningPercent.setText(percentRatio + "%");
    }

    public static void showEmptyFoldersDialog(final Activity context, final ArrayList<AppInfo> emptyFolders) {
        EmptyFoldersDialog dialog = new EmptyFoldersDialog(context, emptyFolders);
        dialog.show();
    }

    /**
     * Clears one entry, and clean-all needs resetting only if it was true. For kind 0 groups the
     * long toast appears only when this breaks a full selection. Unchecking within an already
     * partial group shows nothing.
     */
    public static void unCheckItem(ArrayList<AppInfo> list, int position, AppGroupItem app_item, Context context){
        list.get(position).setClean(false);
        app_item.setAppScans(list);

        if(app_item.isCleanAll()){
            app_item.setCleanAll(false);
            if(app_item.getCleanKind() == 0)
                Toast.makeText(context, context.getString(R.string.toast_should_clean_all_cache),
                    Toast.LENGTH_LONG).show();
        }

        app_item.setCleanKindSize(computeListSizeClean(list));
    }

    /**
     * Mirrors checkList, so the recomputed size is always 0 because no entry is left checked.
     */
    public static void unCheckList(ArrayList<AppInfo> list, AppGroupItem app_item){
        for(AppInfo ai : list){
            ai.setClean(false);
        }
        app_item.setAppScans(list);
        app_item.setCleanAll(false);
        app_item.setCleanKindSize(computeListSizeClean(list));
    }

    /**
     * Behaves like unCheckItem without the toast, and also counts per package how often the user
     * has unchecked it, under the CLEAN_SETTING_KEY preferences.
     */
    public static void uncheckItemBoost(ArrayList<AppInfo> list, int position, AppGroupItem app_item, Context context){
        list.get(position).setClean(false);

        // Save the app's number of unclean to shared preference.
        SharedPreferences pref = context.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // The first uncheck stores 1, and each later one adds 1 while the stored value is below 4,
        // so the counter stops at 4. Example: successive unchecks store 1, 2, 3, 4, 4. commit
        // writes synchronously.
        if (!pref.contains(list.get(position).getPackageName())) {
            final SharedPreferences.Editor setDefaultUnCheckTimes = pref
                    .edit()
                    .putInt( list.get(position).getPackageName(), 1 );
            setDefaultUnCheckTimes.commit();
        } else {
            if (pref.getInt(list.get(position).getPackageName(), 0) < 4) {
                final SharedPreferences.Editor increaseNumberUnableClean = pref
                        .edit()
                        .putInt( list.get(position).getPackageName(), pref.getInt( list.get(position).getPackageName(), 0) + 1 );
                increaseNumberUnableClean.commit();
            }
        }

        app_item.setAppScans(list);

        // Any uncheck leaves the group short of a full selection.
        if(app_item.isCleanAll()){
            app_item.setCleanAll(false);
        }

        app_item.setCleanKindSize(computeListSizeClean(list));
    }

}
