/*
 * Navigation drawer fragment. It binds the drawer's rows and two toggles to a single click
 * listener that turns each view into a numeric item code. It passes that code to the host activity
 * through NavigationDrawerCallbacks. The callback is set in onAttach and cleared in onDetach.
 * Views are bound in onViewCreated, and initDraw then refreshes the toggle states and the version
 * label on each onResume. initDraw relies on bindViews having already run.
 */
package com.soltanor.cleaner.system.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationFragment extends Fragment {

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;


    /**
     * Their checked state comes from the shared settings in initDraw. A click only reports an item
     * code.
     */
    ToggleButton notificationToggle, cleanUpReminderToggle;
    LinearLayout languageItem, feedbackItem, whiteListItem, noAdsItem, rateUsItem, duplicateFileItem,
            privacyPolicyItem, game2048Item, phoneInfoItem
            ;
    /**
     * The framework re-creates fragments through the public no-argument constructor, so it must
     * stay empty and public.
     */
    public NavigationFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callbacks interface, or attaching fails with
            // the ClassCastException below.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container, false);
        // This sets the app-wide default font for Calligraphy, and it runs again each time the
        // drawer view is created.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/UTM Avo.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means clicks after detach are dropped by the null check in
        // notifyItemSelected.
        callbacks = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up preference changes made while the drawer was off
        // screen.
        initDraw();
    }

    /**
     * This needs getView() to be non-null, so it can only run after onCreateView has returned.
     */
    private void bindViews() {

        languageItem = (LinearLayout) getView().findViewById(R.id.navigation_item_language);
        cleanUpReminderToggle = (ToggleButton) getView().findViewById(R.id.toggle_nav_clean_up_reminder);
        notificationToggle = (ToggleButton) getView().findViewById(R.id.toggle_nav_notification);
        duplicateFileItem=(LinearLayout) getView().findViewById(R.id.navigation_item_duplicate_file);
        feedbackItem = (LinearLayout) getView().findViewById(R.id.navigation_item_feedback);
        game2048Item= (LinearLayout) getView().findViewById(R.id.navigation_item_game2048);
        noAdsItem=(LinearLayout) getView().findViewById(R.id.navigation_item_no_ads);
        phoneInfoItem= (LinearLayout) getView().findViewById(R.id.navigation_item_phone_info);
        rateUsItem = (LinearLayout) getView().findViewById(R.id.navigation_item_rate_us);
        privacyPolicyItem=(LinearLayout)  getView().findViewById(R.id.navigation_item_privacy_policy);
        whiteListItem= (LinearLayout) getView().findViewById(R.id.navigation_item_white_list);


        languageItem.setOnClickListener(clickListener);
        notificationToggle.setOnClickListener(clickListener);
        cleanUpReminderToggle.setOnClickListener(clickListener);
        duplicateFileItem.setOnClickListener(clickListener);
        feedbackItem.setOnClickListener(clickListener);
        phoneInfoItem.setOnClickListener(clickListener);
        rateUsItem.setOnClickListener(clickListener);
        privacyPolicyItem.setOnClickListener(clickListener);
        whiteListItem.setOnClickListener(clickListener);
        game2048Item.setOnClickListener(clickListener);
        noAdsItem.setOnClickListener(clickListener);
    }
    /**
     * The codes run 1 to 11. For example, tapping the rate-us row sends 8. Any other view returns
     * without calling back. The codes follow the if-chain, not the layout order, so the host's
     * handling must match them.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int navItem = 0;
            if (v.equals(notificationToggle)) {
                navItem = 1;
            } else if (v.equals(whiteListItem)) {
                navItem = 2;
            } else if (v.equals(languageItem)) {
                navItem = 3;
            } else if (v.equals(cleanUpReminderToggle)) {
                navItem = 4;
            } else if (v.equals(duplicateFileItem)) {
                navItem = 5;
            } else if (v.equals(phoneInfoItem)) {
                navItem = 6;
            } else if (v.equals(feedbackItem)) {
                navItem = 7;
            } else if (v.equals(rateUsItem)) {
                navItem = 8;
            }
            else if (v.equals(privacyPolicyItem)){
                navItem = 9;
            }else if (v.equals(game2048Item)){
                navItem = 10;
            }else if (v.equals(noAdsItem)){
                navItem = 11;
            }
            else
                return;
            notifyItemSelected(navItem);
        }
    };
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding here, not in onCreateView, is what lets bindViews use getView().
        bindViews();

    }

    private void notifyItemSelected(int navItem) {
        if (null != callbacks) {
            callbacks.onNavigationDrawerItemSelected(navItem);
        }
    }

    public void initDraw() {
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
        // The notification toggle defaults to off when the preference is unset.
        if (!sharedPref.getBoolean(PreferenceKeys.NOTIFICATION_KEY, false)) {
            notificationToggle.setChecked(false);
        } else {
            notificationToggle.setChecked(true);
        }
        // The reminder default is true, the same default both reminder receivers use, so the
        // toggle matches whether reminders will actually post.
        if (!sharedPref.getBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, true)) {
            cleanUpReminderToggle.setChecked(false);
        }
        else {
            cleanUpReminderToggle.setChecked(true);
        }
        String versionName = "";
        PackageManager manager = getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = info.versionName;
        TextView txtVersion = (TextView) getView().findViewById(R.id.txt_version);
        // The label reads "Version " followed by the package's versionName.
        txtVersion.setText("Version " + versionName);
    }

    /**
     * The position argument receives the item code chosen in clickListener, not an adapter index.
     */
    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position);
    }
}
