/*
 * Runs the app's launch path as a JUnit test and prints what it reaches. It fakes the device's
 * memory and storage, then starts the activity named by the manifest's launch intent. It advances
 * the main looper in 100 ms steps, up to 100 times or 10 s of fake time, until that activity
 * starts another one. It then starts that next screen with its intent, runs 2 more fake seconds,
 * and prints its visible, non-empty texts in view-tree order. It fails if no screen is opened.
 */
package com.soltanor.cleaner.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * The README's start, not a test (surefire's default run leaves it out): starts the launcher
 * activity of the manifest in the app's Application under Robolectric, lets the app's own flow run
 * until it opens the next screen, and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: 4 GB of RAM with 1.5 GB free, 32 GB of storage with 20 GB free.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30;
        // 3L << 29 is 1.5 GiB, so 2.5 GiB is in use.
        memory.availMem = 3L << 29;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 8 << 20 blocks with 5 << 20 free, for the data directory only; no external storage is
        // registered.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 << 20, 5 << 20, 5 << 20);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        Intent next = null;
        // Stops at the first queued start, or after 100 steps.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            // Names the splash's class so the output shows which screen stalled.
            throw new AssertionError(splash.getClass().getSimpleName() + " opened no screen");
        }
        Activity screen = start(next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named in the intent. A missing class throws
        // ClassNotFoundException out of the test.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is passed on, so the screen sees the extras it was started with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Checked before ViewGroup. Buttons and other TextView subclasses print their text, and
        // their children are not walked.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
