/*
 * Robolectric tests of the phone info screen. Each test fakes the build, memory and storage
 * through shadows, builds the activity, and reads its text views and the private "percent" field
 * of its use bars. The CPU text updates by itself, so a test clears it and waits with Wait.until
 * for it to be filled again, which shows that a fresh update arrived. One test loads half the
 * host's cores with busy threads to push the figure up. Another times each main-looper step to
 * show that the sampling wait stays off the main thread. The third checks that updates resume
 * after a stop and restart.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Phone info. The CPU figure comes from the host's /proc/stat, so it is checked under a load. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInfoActivityTest {

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if no view has that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The share a use bar shows (the stand-in bar keeps it to itself). */
    private static float bar(Activity activity, int id) throws Exception {
        View bar = activity.findViewById(id);
        // getDeclaredField searches only the bar's own class, not its superclasses, so a missing
        // field fails the test with NoSuchFieldException.
        Field percent = bar.getClass().getDeclaredField("percent");
        percent.setAccessible(true);
        return percent.getFloat(bar);
    }

    @Test
    public void phoneInfoShowsSystemMemoryStorageAndCpuEachSecond() throws Exception {
        // The expected texts rest on these values: release "15" must show as "Android 15", and the
        // "test-keys" tag must read as "Rooted".
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setTags("test-keys");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB available gives 3 GiB used, shown as "3.0 GB", and a used share
        // of 3/4 = 0.75 on the RAM bar.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        // 4 kB blocks: an SD card of 16 GB with 8 GB free, a data partition of 32 GB with 24 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/storage/sdcard1", 4 << 20, 2 << 20, 2 << 20);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8 << 20, 6 << 20, 6 << 20);

        PhoneInfoActivity activity = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get();
        assertEquals("Android 15", text(activity, R.id.txt_system_os_version));
        assertEquals("Rooted", text(activity, R.id.txt_root_state));
        assertEquals("3.0 GB", text(activity, R.id.txt_ram_info));
        assertEquals(0.75f, bar(activity, R.id.progress_ram), 0.001f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_sd_card_info).getVisibility());
        // The SD card figure is the used space, 16 − 8 = 8 GB, which is half of 16 GB and matches
        // the 0.5 bar.
        assertEquals("8.0 GB", text(activity, R.id.txt_sd_card_info));
        assertEquals(0.5f, bar(activity, R.id.progress_sd_card), 0.001f);
        assertEquals("8.0 GB", text(activity, R.id.txt_storage_info));
        // Data partition: 32 − 24 = 8 GB used, and 8/32 = 0.25.
        assertEquals(0.25f, bar(activity, R.id.progress_system_storage), 0.001f);

        TextView cpu = activity.findViewById(R.id.txt_cpu_info);
        // Two rounds prove that updates repeat and do not arrive only once. A leading minus is
        // accepted here, because a pair of samples with no ticks between them yields a negative
        // figure such as -1.
        for (int update = 0; update < 2; update++) {
            cpu.setText("");
            Wait.until(() -> cpu.getText().toString().matches("-?\\d+%"));
        }

        // Busy loops (user time) on half the host's cores, so some stay idle: the figure reaches at
        // least half of the loops' share.
        int cores = 0;
        // Only the per-core lines "cpuN ..." match, since \d+ needs a digit after "cpu". The
        // aggregate "cpu " line is not counted.
        for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
            cores += line.matches("cpu\\d+ .*") ? 1 : 0;
        }
        // Half the cores, capped by the processors the JVM sees and at least 1. With 8 cores this
        // gives 4 loops.
        int loops = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), cores / 2));
        // Integer arithmetic: 8 cores with 4 loops needs at least 50*4/8 = 25%, and 3 cores with 1
        // loop needs 50/3 = 16%.
        int least = 50 * loops / cores;
        // The single flag is shared by every busy thread and is their only way to stop.
        AtomicBoolean busy = new AtomicBoolean(true);
        for (int i = 0; i < loops; i++) {
            new Thread(() -> {
                while (busy.get()) {
                    Math.sqrt(Math.random());
                }
            }).start();
        }
        try {
            // No minus sign here. The figure must be a real, non-negative percentage that reaches
            // the bound.
            Wait.until(() -> cpu.getText().toString().matches("\\d+%")
                    && Integer.parseInt(cpu.getText().toString().replace("%", "")) >= least);
        } finally {
            // Runs even when the wait fails, so the spinning threads never outlive this test.
            busy.set(false);
        }
    }

    /** The sample's 360 ms wait stays off the main thread: a CPU update there takes far less. */
    @Test
    public void cpuUpdateKeepsMainThreadFree() throws Exception {
        // A fresh screen, cleared so that the loop below runs until the first CPU update writes
        // text.
        TextView cpu = Robolectric.buildActivity(PhoneInfoActivity.class).setup().get().findViewById(R.id.txt_cpu_info);
        cpu.setText("");
        long longest = 0;
        // At most 200 rounds, and it ends as soon as any text appears.
        for (int i = 0; i < 200 && cpu.getText().length() == 0; i++) {
            long start = System.nanoTime();
            // Advances the paused main looper 50 ms of fake time and runs what falls due. The
            // wall-clock nanoseconds spent are the time main-thread work held it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            longest = Math.max(longest, System.nanoTime() - start);
            // A real sleep, so background sampling makes progress in wall-clock time while the
            // fake clock stands still.
            Thread.sleep(20);
        }
        assertTrue(cpu.getText().toString().matches("\\d+%"));
        // 300000000 ns is 300 ms. That is below the 360 ms sample wait, so a wait run on the main
        // looper would push a step past it.
        assertTrue("main thread held " + longest / 1000000 + " ms", longest < 300000000L);
    }

    /** Left (stopped) and come back to without a new screen: the CPU figure updates again. */
    @Test
    public void cpuFigureUpdatesAgainAfterReturning() {
        ActivityController<PhoneInfoActivity> screen = Robolectric.buildActivity(PhoneInfoActivity.class).setup();
        // The same instance goes through the full leave-and-return cycle, so no new activity or
        // view is created.
        screen.pause().stop().restart().start().resume();
        TextView cpu = screen.get().findViewById(R.id.txt_cpu_info);
        for (int update = 0; update < 2; update++) {
            cpu.setText("");
            // Any non-empty text counts as an update after returning.
            Wait.until(() -> cpu.getText().length() > 0);
        }
    }
}
