package com.soltanor.cleaner.system.Base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.soltanor.cleaner.system.optimizer.lite.R;

/**
 * Sets the content view from getLayoutId and makes the layout's toolbar (R.id.toolbar) the action
 * bar, titled with getToolbarText and with a back arrow.
 */
public abstract class BaseToolbarActivity extends BaseFontActivity {

    public abstract int getLayoutId();

    /**
     * The activity's label unless a screen names itself.
     */
    public String getToolbarText() {
        return getTitle().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getToolbarText());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's back arrow, so it acts like the system Back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
