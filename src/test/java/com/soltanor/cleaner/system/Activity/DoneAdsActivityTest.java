/*
 * Starts DoneAdsActivity once per intent extra and reads the result line it shows, checking the
 * text for each extra and how the rate-prompt counter in the clean-settings preferences moves.
 * result() builds and sets up a new activity on every call, so each assertion is a separate
 * launch. The preferences persist between launches within the test, which is why the counter
 * checks can see what earlier launches did.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoneAdsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each sender's extra gives its result; only a real result arms the rate prompt once. */
    @Test
    public void showsTheResultOfEachExtra() {
        SharedPreferences prefs = app.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, 0);

        // Neither the nothing-cleaned nor the already-optimized outcome may create the rate key,
        // which the assertFalse just below checks.
        assertEquals("Nothing to clean", result(new Intent().putExtra(DoneAdsActivity.EXTRA_NOTHING_CLEANED, true)));
        assertEquals("Your phone is already optimized", result(new Intent().putExtra(DoneAdsActivity.EXTRA_ALREADY_DONE, true)));
        assertFalse(prefs.contains(PreferenceKeys.RATE_US_KEY));

        assertEquals("3 apps cooled down", result(new Intent().putExtra(DoneAdsActivity.EXTRA_PROCESS_COUNT, 3)));
        // The first real result arms the prompt, so the key goes from absent to 1.
        assertEquals(1, prefs.getInt(PreferenceKeys.RATE_US_KEY, 0));

        // Already rated: a later result leaves the prompt off.
        prefs.edit().putInt(PreferenceKeys.RATE_US_KEY, 3).commit();
        // 3L << 19 is 3 * 524288 = 1572864 bytes, which is 1.5 * 1048576, so the expected text
        // reads 1.5 MB.
        assertEquals("1.5 MB freed", result(new Intent().putExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, 3L << 19)));
        assertEquals(3, prefs.getInt(PreferenceKeys.RATE_US_KEY, 0));
    }

    private String result(Intent extras) {
        // setup() runs create, start and resume, so the result text is already set when the view
        // is read.
        DoneAdsActivity done = Robolectric.buildActivity(DoneAdsActivity.class,
                extras.setClass(app, DoneAdsActivity.class)).setup().get();
        return ((TextView) done.findViewById(R.id.txt_done_result)).getText().toString();
    }
}
