/*
 * Static helpers that menu handlers call with the current Activity. They open a feedback mail, the
 * privacy policy, the store listing, the language or rating dialog, or the game screen.
 */
package com.soltanor.cleaner.system.scan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.soltanor.cleaner.system.Activity.Game2048Activity;
import com.soltanor.cleaner.system.Activity.PrivacyPolicyActivity;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.LanguagePickerDialog;
import com.soltanor.cleaner.system.dialog.RateDialog;

public class MenuActions {

    public static void feedback(Activity activity) {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, with the subject
        // already filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto: contact@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Cleaner & Booster]");
        activity.startActivity(Intent.createChooser(intent, "Send feedback"));
    }

    public static void privacyPolicy(Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class));
    }

    public static void rateUs(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store page out of this app's back stack and open it as a separate
        // task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            // The rating flag is written with commit before launching, so it is stored even when
            // the store app is missing and the web fallback runs.
            SharedPreferences pre = activity.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Activity.MODE_PRIVATE);
            pre.edit().putInt(PreferenceKeys.RATE_US_KEY, 3).commit();
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles the market scheme; opens the same listing over the web
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    public static void showLanguageDialog(Activity activity) {
        new LanguagePickerDialog(activity).show();
    }

    public static void showRateDialog(Activity activity) {
        new RateDialog(activity).show();
    }

    public static void startGame(Activity activity) {
        activity.startActivity(new Intent(activity, Game2048Activity.class));
    }
}
