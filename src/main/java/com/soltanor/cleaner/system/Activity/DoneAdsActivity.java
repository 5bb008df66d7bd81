package com.soltanor.cleaner.system.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

/**
 * The result screen every clean, boost and cool ends in. It shows the size freed, the number of
 * processes cooled, or that there was nothing to do.
 */
public class DoneAdsActivity extends BaseToolbarActivity {
    /**
     * long, bytes freed.
     */
    public static final String EXTRA_CLEANED_SIZE = "cleaned_size";
    /**
     * boolean, true when nothing was cleaned.
     */
    public static final String EXTRA_NOTHING_CLEANED = "nothing_cleaned";
    /**
     * boolean, true when the job ran a short while ago and was skipped.
     */
    public static final String EXTRA_ALREADY_DONE = "already_done";
    /**
     * int, processes cooled.
     */
    public static final String EXTRA_PROCESS_COUNT = "process_count";

    @Override
    public int getLayoutId() {
        return R.layout.activity_done_ads;
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.done_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TextView resultText = (TextView) findViewById(R.id.txt_done_result);
        if (intent.getBooleanExtra(EXTRA_ALREADY_DONE, false)) {
            resultText.setText(R.string.done_already_optimized);
        } else if (intent.getBooleanExtra(EXTRA_NOTHING_CLEANED, false)) {
            resultText.setText(R.string.done_nothing_cleaned);
        } else {
            if (intent.hasExtra(EXTRA_PROCESS_COUNT)) {
                resultText.setText(getString(R.string.done_process_cooled,
                        intent.getIntExtra(EXTRA_PROCESS_COUNT, 0)));
            } else {
                resultText.setText(getString(R.string.done_size_freed,
                        FileUtils.convertFileSize(intent.getLongExtra(EXTRA_CLEANED_SIZE, 0))));
            }
            // A first result arms the rate dialog, which the main screen shows once when rate-us
            // is 1.
            SharedPreferences preferences = getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
            if (preferences.getInt(PreferenceKeys.RATE_US_KEY, 0) == 0) {
                preferences.edit().putInt(PreferenceKeys.RATE_US_KEY, 1).commit();
            }
        }
    }
}
