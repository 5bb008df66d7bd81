/*
 * Hosts the main screen: onCreate opens the settings file, applies saved settings through
 * loadSetting, links the toolbar to the navigation drawer and adds or re-shows a single
 * MainFragment in the container. Drawer choices arrive in onNavigationDrawerItemSelected. That
 * method either flips a stored switch through toggleService, which starts or stops the matching
 * service, or it opens another screen or menu action. preferences is assigned before loadSetting
 * runs, and drawerLayout before initDrawer, and both of those calls rely on that order. onResume
 * and onStop each send the same state-change broadcast with an empty STATE extra.
 */
package com.soltanor.cleaner.system.Activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.soltanor.cleaner.system.Base.BaseFontActivity;
import com.soltanor.cleaner.system.ExpressApplication;
import com.soltanor.cleaner.system.Fragment.MainFragment;
import com.soltanor.cleaner.system.Fragment.NavigationFragment;
import com.soltanor.cleaner.system.Service.ReminderService;
import com.soltanor.cleaner.system.Service.ShowNotificationService;
import com.soltanor.cleaner.system.alarm.SystemUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.LanguagePickerDialog;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.scan.MenuActions;

import java.util.Locale;

public class MainActivity extends BaseFontActivity implements NavigationFragment.NavigationDrawerCallbacks  {

    /**
     * Set after the first back press; a second press within two seconds exits.
     */
    private boolean backPressedOnce = false;
    /**
     * Found in onCreate before initDrawer; drawer items that open another screen close it
     * afterwards.
     */
    private DrawerLayout drawerLayout;
    /**
     * The single content fragment; after a recreation it is taken back from the fragment manager
     * rather than added again.
     */
    private MainFragment contentFragment;
    /**
     * Settings file opened in onCreate; every toggle and every first-run default is written here.
     */
    private SharedPreferences preferences;
    private Toolbar toolbar;

    /**
     * A null fragment is skipped, so the transaction can be built before any content fragment
     * exists.
     */
    private void hideFragment(FragmentTransaction transaction){
        if (contentFragment != null) {
            transaction.hide(contentFragment);
        }
    }

    /**
     * Flips the stored switch for the key, starts or stops the matching service, and writes the
     * new value at once with commit. Only the notification and clean-up reminder keys are handled;
     * any other key falls through and stores false. The two keys read different defaults: a
     * missing notification key counts as off, so the first toggle turns it on, while a missing
     * reminder key counts as on, so the first toggle turns it off.
     */
    private void toggleService(String key) {
        SharedPreferences.Editor editor = preferences.edit();

        boolean state = false;
        if (key.equals(PreferenceKeys.NOTIFICATION_KEY)) {

            if (preferences.contains(key) && preferences.getBoolean(key, false)) {
                state = false;
                stopService(new Intent(getApplicationContext(), ShowNotificationService.class));
            } else {
                startService(new Intent(getApplicationContext(), ShowNotificationService.class));
                state = true;
            }

        } else if (key.equals(PreferenceKeys.CLEAN_UP_REMINDER_KEY)) {
            if (preferences.getBoolean(key, true)) {
                state = false;
                // Turning the reminder off also removes both reminder notifications already
                // posted, so none stays on screen after the service stops.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(PreferenceKeys.BOOSTER_REMINDER);
                notificationManager.cancel(PreferenceKeys.CLEAN_REMINDER);
                stopService(new Intent(getApplicationContext(), ReminderService.class));
            } else {
                startService(new Intent(getApplicationContext(), ReminderService.class));
                state = true;
            }
        }
        editor.putBoolean(key, state);
        editor.commit();
    }

    /**
     * Reports the device's default display language to Answers, then uses langId as an index into
     * LanguagePickerDialog.LANGUAGES and applies that entry's language code as the locale of this
     * activity's resources; for example "0" selects the first entry. langId must be a numeric
     * string within the array's bounds, because parseInt and the index lookup throw otherwise.
     */
    public void changLanguageIfNeed(String langId) {


        String preCurrentLanguage = Locale.getDefault().getDisplayLanguage();
        // Any failure in the analytics call is caught and printed, so the locale change below
        // still runs.
        try {
            Answers.getInstance().logCustom(new CustomEvent("Device Language").putCustomAttribute("Default Language", preCurrentLanguage));

        } catch (Exception exception) {
            exception.printStackTrace();

        }
        Log.d("main", "current language " + getResources().getConfiguration().locale.toString());
        Log.d("main", "change language to " + langId);

        String lang = LanguagePickerDialog.LANGUAGES[Integer.parseInt(langId)].getLangCode();
        Locale myLocale = new Locale(lang);
        // A copy of the current configuration is changed, so only the locale differs from the
        // settings now in use.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = myLocale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

    }

    @Override
    public void finish() {

        super.finish();
    }

    /**
     * Sets the toolbar as the action bar with an empty title and the menu icon, then links it to
     * the drawer through a toggle. drawerLayout must already be set; when the toolbar is null the
     * toggle is built without it.
     */
    public void initDrawer(){
        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_menu));
        }
        ActionBarDrawerToggle mDrawerToggle;
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.opendrawer, R.string.closedrawer) {
        };
        drawerLayout.setDrawerListener(mDrawerToggle);
        // syncState matches the toggle's icon to whether the drawer is open right now.
        mDrawerToggle.syncState();

    }

    /**
     * On the first start, stores the default settings and starts the reminder service.
     * Later starts, restore the services and the language from the saved settings.
     */
    public void loadSetting() {

        // The notification key doubles as the first-run marker: toggleService writes it in this
        // branch, so the branch runs only while that key is absent.
        if (!preferences.contains(PreferenceKeys.NOTIFICATION_KEY)) {
            //First time execute this block

            //Enable the notification
            toggleService(PreferenceKeys.NOTIFICATION_KEY);

            //Select the first language by default
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PreferenceKeys.LANGUAGE_KEY, "0");

            //Enable Clean Up Reminder
            editor.putBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, true);

            //Init ads counter
            editor.putInt(PreferenceKeys.APP_ADS_KEY, 0);

            //Set Initialize Time boost
            editor.putLong(PreferenceKeys.TIME_BOOST_KEY, 0L);

            //Can pick uri from root sd card state: false
            editor.putBoolean(PreferenceKeys.CANT_PICK_URI_ROOT_SDCARD_KEY, false);

            // The reminder service is started here because the reminder is stored as enabled in
            // this same batch.
            startService(new Intent(getApplicationContext(), ReminderService.class));

            //Rate us dialog init state
            editor.putInt(PreferenceKeys.RATE_US_KEY, 0);
            // apply writes in the background; the marker key was already committed by
            // toggleService, so it is stored even before this batch is written.
            editor.apply();
        } else {
            if (preferences.getBoolean(PreferenceKeys.NOTIFICATION_KEY, false)) {
                startService(new Intent(getApplicationContext(), ShowNotificationService.class));
            }
            // The saved language is applied only on later starts; a first run keeps the device
            // locale even though "0" is stored.
            changLanguageIfNeed(preferences.getString(PreferenceKeys.LANGUAGE_KEY, "0"));

            if (preferences.getBoolean(PreferenceKeys.CLEAN_UP_REMINDER_KEY, true)) {
                // The running check keeps a second start request from going out when the reminder
                // service is already up.
                if (!SystemUtils.isServiceRunning(getApplicationContext(), ReminderService.class)) {
                    startService(new Intent(getApplicationContext(), ReminderService.class));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }

        backPressedOnce = true;
        Toast.makeText(this, getString(R.string.toast_back_again_to_exit), Toast.LENGTH_SHORT).show();

        // After 2000 ms the flag is cleared, so a press after that counts as a first press again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Log.d("Main", "Calling on create, load setting");
        // loadSetting and toggleService both read this field, so it must be assigned before
        // loadSetting is called.
        preferences = getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);

        loadSetting();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        initDrawer();

        // Add content fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideFragment(transaction);
        // After a recreation the fragment manager has restored the old MainFragment; it is taken
        // back here, so a fresh one is added only when the container holds none.
        contentFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (contentFragment == null) {
            contentFragment = new MainFragment();
            Log.d("Main", "add fragment main");
            transaction.add(R.id.container, contentFragment);
        } else {
            transaction.show(contentFragment);
        }

        transaction.commit();


        // Alarm up to Lollipop, job scheduler above
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            SystemUtils.setStartAlarm(MainActivity.this);
        } else {
            SystemUtils.scheduleJobStart(MainActivity.this);
        }


    }

    /**
     * Drawer positions 1 to 11 each have an action. Positions 1 and 4 flip stored switches, 2, 5
     * and 6 open screens and close the drawer, and the rest hand off to MenuActions or the
     * application object. Any other position does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Intent intent;
        switch (position){

            case 1:
                toggleService(PreferenceKeys.NOTIFICATION_KEY);
                break;
            case 2:
                intent = new Intent(MainActivity.this, WhiteListActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);

                break;
            case 3:
                MenuActions.showLanguageDialog(this);
                break;
            case 4:
                toggleService(PreferenceKeys.CLEAN_UP_REMINDER_KEY);
                break;
            case 5:
                intent = new Intent(MainActivity.this, DuplicateFileActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case 6:
                intent = new Intent(MainActivity.this, PhoneInfoActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;


            case 7:
                MenuActions.feedback(this);
                break;
            case 8:
                MenuActions.rateUs(this);
                break;

            case 9:
                MenuActions.privacyPolicy(this);
                break;
            case 10:
                MenuActions.startGame(this);
                break;
            case 11:
                ExpressApplication expressApplication = (ExpressApplication) getApplication();
                expressApplication.buyPremiumNoAds(this);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The same broadcast with an empty STATE is sent again from onStop, so receivers get it on
        // each resume and on each stop.
        Intent intent = new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "");
        sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        Log.d("Main", "Change state of accessibility service to null");
        Intent intent = new Intent().setAction("BROADCAST_CHANGE_STATE").putExtra("STATE", "");
        sendBroadcast(intent);
        super.onStop();
    }

}
