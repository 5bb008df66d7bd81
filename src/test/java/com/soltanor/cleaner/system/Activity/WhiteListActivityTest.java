/*
 * Tests the white-list screen against the SQLite helper and the shadow package manager. It
 * installs two labelled packages, white-lists both, builds the activity, and reads the count text
 * and the RecyclerView rows. Clicking the first row's delete icon must remove that app from the
 * database, from the adapter and from the count. install is a public static helper that gives a
 * package a label without stats.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.db.WhiteListDatabaseHelper;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The white-listed apps are listed by name, and the delete icon takes one out of SQLite and the list. */
    @Test
    public void listsWhiteListedAppsAndRemovesOne() {
        WhiteListDatabaseHelper db = new WhiteListDatabaseHelper(app);
        install("com.alpha", "Alpha");
        install("com.beta", "Beta");
        db.insertApp(new WhiteListApp("com.alpha"));
        db.insertApp(new WhiteListApp("com.beta"));

        ActivityController<WhiteListActivity> controller = Robolectric.buildActivity(WhiteListActivity.class).setup();
        // Runs queued main-thread work so the list is loaded and its rows exist before getChildAt
        // is used.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        // The count text carries a trailing space, so the match must be exact.
        assertEquals("2 ", text(controller.get().findViewById(R.id.txt_app_count)));
        // Child 0 must be Alpha and child 1 Beta, so the row order is part of what is checked.
        assertEquals("Alpha", text(list.getChildAt(0).findViewById(R.id.appName)));
        assertEquals("Beta", text(list.getChildAt(1).findViewById(R.id.appName)));

        list.getChildAt(0).findViewById(R.id.img_del_white_list).performClick();
        // Lets the removal's queued work update the list and the count.
        shadowOf(Looper.getMainLooper()).idle();

        // Checks the database itself: only com.alpha is removed, and com.beta remains.
        assertFalse(db.isIn("com.alpha"));
        assertTrue(db.isIn("com.beta"));
        assertEquals("1 ", text(controller.get().findViewById(R.id.txt_app_count)));
        assertEquals(1, list.getAdapter().getItemCount());
        // Takes the activity through to destroy, so its lifecycle ends inside the test.
        controller.pause().stop().destroy();
    }

    /** Installs a package with the given label; returns its name. */
    public static String install(String name, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // The label comes from nonLocalizedLabel, which is the name the list is expected to show
        // for the app.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return name;
    }

    /**
     * Fails with ClassCastException for a view that is not a TextView.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
