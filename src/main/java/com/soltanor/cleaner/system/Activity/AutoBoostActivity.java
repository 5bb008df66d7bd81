/*
 * Starts the auto-boost background service and finishes at once, so this activity never shows a
 * screen of its own.
 */
package com.soltanor.cleaner.system.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.soltanor.cleaner.system.Service.AutoBoostService;

public class AutoBoostActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        startService(new Intent(this, AutoBoostService.class));
        finish();

    }
}
