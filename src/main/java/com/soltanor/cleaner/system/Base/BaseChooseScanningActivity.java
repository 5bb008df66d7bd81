/*
 * Base screen for the scanning activities: it inflates the layout returned by getLayoutId and sets
 * up a collapsing toolbar with a back arrow. As the app bar collapses, a listener shrinks the
 * suggested-size panel. The content area is also pushed down by the action bar height so it starts
 * below the toolbar. Every view id looked up here must exist in that layout.
 */
package com.soltanor.cleaner.system.Base;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.soltanor.cleaner.system.optimizer.lite.R;

public class BaseChooseScanningActivity extends BaseFontActivity {
    private int layoutId;

    public int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupCollapsingToolbar looks up views in this layout, so it must run after
        // setContentView; before it, findViewById would return null.
        setContentView(getLayoutId());
        setupCollapsingToolbar();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's navigation icon sends the home id, so the back arrow acts the same as the
        // system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setupCollapsingToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar_layout);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        collapsingToolbar.setTitleEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_back));

        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Scaling runs only while the visible height (height plus the negative offset) is
                // more than twice the layout's minimum height, so it stops near full collapse.
                if (collapsingToolbar.getHeight() + verticalOffset > 2 * ViewCompat.getMinimumHeight(collapsingToolbar)) {

                    // The scale shrinks linearly over the first 170 pixels of collapse: offset 0
                    // gives 1.0, -85 gives 0.5, and -120 gives about 0.29, which is clamped up to
                    // 0.5.
                    float scale = (float) (verticalOffset + 170) / 170;
                    if (verticalOffset > -170) {
                        if (scale < .5f) {
                            scale = .5f;
                        }
                        ((RelativeLayout) findViewById(R.id.layout_size_suggested)).setScaleX(scale);
                        ((RelativeLayout) findViewById(R.id.layout_size_suggested)).setScaleY(scale);
                    }
                }
            }
        });

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // If the theme has no actionBarSize attribute, the margin stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) findViewById(R.id.layout_collapsing_toolbar).getLayoutParams();
        // The top margin equals the action bar height, so the collapsing content sits under the
        // pinned toolbar, not behind it.
        layoutParams.setMargins(0, actionBarHeight, 0, 0);
        findViewById(R.id.layout_collapsing_toolbar).setLayoutParams(layoutParams);
    }

}
