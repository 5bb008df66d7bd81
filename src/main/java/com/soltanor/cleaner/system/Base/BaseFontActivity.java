package com.soltanor.cleaner.system.Base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Wraps the base context with Calligraphy, so the default font set through CalligraphyConfig
 * applies to the screen's views.
 */
public class BaseFontActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
