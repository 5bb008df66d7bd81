/*
 * Checks the service that keeps an ongoing usage notification. Its drawn text shows used RAM and
 * storage as percentages, a timer posts it again, its boost button opens the boost chooser, and
 * destroying the service removes it. A second start must also leave no earlier timer running. Two
 * custom shadows, installed through @Config, support this. TextCanvas records every string drawn
 * on any Canvas, since the figures are drawn into bitmaps. CountingNotificationManager counts
 * notify calls made from either thread.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.soltanor.cleaner.system.Activity.ChooseScanningBoostActivity;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShowNotificationServiceTest.TextCanvas.class,
        ShowNotificationServiceTest.CountingNotificationManager.class})
public class ShowNotificationServiceTest {

    /** Keeps the text drawn on any canvas: the notification draws its figures into bitmaps. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * It is static because each canvas gets its own shadow, and synchronized because drawing
         * can happen on the timer's thread as well as the main one; tests clear it before use.
         */
        static final List<String> texts = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * Counts the posts to one manager: the service posts on the main thread, its timer on its own,
     * and either may come first.
     */
    @Implements(NotificationManager.class)
    public static class CountingNotificationManager extends ShadowNotificationManager {
        /**
         * Atomic because posts come from the main thread and from the timer's thread.
         */
        final AtomicInteger posts = new AtomicInteger();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Storing the notification before counting means a waiter that sees the count rise can
            // already read the new notification.
            super.notify(tag, id, notification);
            posts.incrementAndGet();
        }
    }

    @Test
    public void postsOngoingUsageNotificationWhoseButtonOpensBoostAndStopRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // 1 GB free of 4 GB of RAM; 60 of 100 blocks of storage free.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available leave 3 of 4 used, which shows as "75 %".
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 100 blocks with 60 free and 60 available leave 40 used, which shows as "40 %".
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 60, 60);
        // The list is static and outlives the test, so old text must go before this service draws.
        TextCanvas.texts.clear();

        ServiceController<ShowNotificationService> controller =
                Robolectric.buildService(ShowNotificationService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification first = shadowOf(manager).getNotification(0);
        assertTrue((first.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The failure message lists every drawn text, which shows what was drawn instead.
        assertTrue(TextCanvas.texts.toString(), TextCanvas.texts.contains("75 % RAM | 40 % STORAGE"));
        // Its timer posts it again at once (then every 28 s).
        CountingNotificationManager counter = Shadow.extract(manager);
        // Two posts cover the one from startCommand and the timer's first one, whichever comes
        // first.
        Wait.until(() -> counter.posts.get() >= 2);

        View content = shadowOf(manager).getNotification(0).contentView.apply(app, new FrameLayout(app));
        content.findViewById(R.id.button_booster_noti).performClick();
        assertEquals(ChooseScanningBoostActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        controller.destroy();
        assertNull(shadowOf(manager).getNotification(0));
    }
    /** Started twice, then stopped: no timer may go on posting the notification. */
    @Test
    public void secondStartCancelsTheFirstTimer() {
        ServiceController<ShowNotificationService> controller =
                Robolectric.buildService(ShowNotificationService.class).create().startCommand(0, 1);
        // Reads the private field named "timer" by reflection, so renaming that field breaks this
        // test.
        Timer first = ReflectionHelpers.getField(controller.get(), "timer");
        // A second start followed by destroy must have cancelled the first timer by now.
        controller.startCommand(0, 2).destroy();
        // A cancelled timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}
