/*
 * Shows device details. initDraw runs once in onCreate and fills in the OS version, the device id
 * on releases below M, the root state, and used RAM, SD card and system storage, each with a
 * progress bar. CPU load is refreshed by a Timer that fires 500 ms after starting and then every
 * second. Each run samples /proc/stat and posts the result to the main thread through a Handler.
 * onStop and onBackPressed cancel the timer and onRestart starts a new one, so sampling pauses
 * while the screen is stopped.
 */
package com.soltanor.cleaner.system.Activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.liulishuo.magicprogresswidget.MagicProgressBar;
import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.alarm.DeviceUtils;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.alarm.StorageUtils;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneInfoActivity extends BaseToolbarActivity {


    /**
     * Samples /proc/stat twice, 360 ms apart, and returns the busy share of that interval, or -1
     * when the counters can't be read.
     */
    private float readCpuUsage() {
        long idle1;
        long cpu1;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The first line of /proc/stat is the combined cpu line; toks[0] is its label and the
            // time counters follow, split on runs of spaces.
            String[] toks = load.split(" +");

            idle1 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
            // Indexes 1 to 3 and 6 to 8 are summed as busy time; index 4 (idle) and index 5
            // (iowait) are taken as idle.
            cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // The sleep sets the sample window; an interrupt cuts it short and the shorter
            // interval is used as is.
            try {
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Seeking back to the start rereads up-to-date counters through the same open file
            // instead of opening it again.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Busy delta divided by total delta; for example, busy rising by 30 and idle by 70
            // between the two samples gives 30 / 100 = 0.3.
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone_info;
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.menu_phone_info);
    }

    public void initDraw(){
        TextView systemOSVersionText = (TextView) findViewById(R.id.txt_system_os_version);
        systemOSVersionText.setText("Android " + Build.VERSION.RELEASE);

        // Below M the device id is read directly; on M and later the text view keeps its layout
        // value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            TextView imeiText = (TextView) findViewById(R.id.txt_imei);
            imeiText.setText(telephonyManager.getDeviceId());
        }

        TextView rootStateText = (TextView) findViewById(R.id.txt_root_state);
        if (DeviceUtils.isDeviceRooted()) {
            rootStateText.setText(getString(R.string.device_info_rooted));
        }

        // Used RAM is total minus free, shown both as a size and as a fraction for the bar; for
        // example, 1.5 GB used of 3 GB total gives 0.5.
        long ram_free = FileUtils.getFreeRAM(getApplicationContext());
        long ram_total = FileUtils.getTotalRAM(getApplicationContext());
        long ram_used = ram_total - ram_free;
        TextView txt_ram_info = (TextView) findViewById(R.id.txt_ram_info);
        txt_ram_info.setText(FileUtils.convertFileSize(ram_used));
        MagicProgressBar ram_progress = (MagicProgressBar) findViewById(R.id.progress_ram);
        ram_progress.setSmoothPercent((float) ram_used / ram_total);

        // A zero SD card total leaves the card row hidden, and it also keeps the division below
        // from using a zero total.
        if (StorageUtils.getSDCardTotal(getApplicationContext()) != 0) {
            LinearLayout layout_card_info = (LinearLayout) findViewById(R.id.layout_sd_card_info);
            layout_card_info.setVisibility(View.VISIBLE);
            long sd_card_free = StorageUtils.getSDCardFree(getApplicationContext());
            long sd_card_total = StorageUtils.getSDCardTotal(getApplicationContext());
            long sd_card_used = sd_card_total - sd_card_free;
            TextView txt_sd_card_info = (TextView) findViewById(R.id.txt_sd_card_info);
            txt_sd_card_info.setText(FileUtils.convertFileSize(sd_card_used));
            MagicProgressBar sd_card_progress = (MagicProgressBar) findViewById(R.id.progress_sd_card);
            sd_card_progress.setSmoothPercent((float) sd_card_used / sd_card_total);
        }

        long system_storage_free = StorageUtils.getSystemSpaceFree(getApplicationContext());
        long system_storage_total = StorageUtils.getSystemSpaceTotal(getApplicationContext());
        long system_storage_used = system_storage_total - system_storage_free;
        TextView txt_storage_info = (TextView) findViewById(R.id.txt_storage_info);
        txt_storage_info.setText(FileUtils.convertFileSize(system_storage_used));
        MagicProgressBar system_storage_progress = (MagicProgressBar) findViewById(R.id.progress_system_storage);
        system_storage_progress.setSmoothPercent((float) system_storage_used / system_storage_total);


    }


    @Override
    public void onBackPressed() {
        stopTimerTask();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDraw();
        startTimer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled the timer; it starts again when the screen comes back.
        startTimer();
    }

    @Override
    protected void onStop() {
        stopTimerTask();
        super.onStop();
    }

    /**
     * Timer Task
     */
    private Timer timer;
    /**
     * Rebuilt by each startTimer call, so the pending task always belongs to the current Timer.
     */
    private TimerTask timerTask;
    /**
     * Created with the activity on the main thread, so Runnables posted from the timer thread run
     * where views may be changed.
     */
    private Handler handler = new Handler();


    /**
     * A new Timer is made each time because a cancelled java.util.Timer can't schedule again, and
     * onRestart depends on this.
     */
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // The first run comes 500 ms after scheduling, and later runs follow every 1000 ms.
        timer.schedule(timerTask, 500, 1000);
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // The TimerTask runs on the Timer's own thread, so the sample (with its 360 ms
                // wait) is taken here and only the view updates are posted to the main-thread
                // handler. A failed read (-1) leaves the figure as it is.
                final int cpu_usage = (int) (100 * readCpuUsage());
                if (cpu_usage < 0) {
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        final TextView txt_cpu_info = (TextView) findViewById(R.id.txt_cpu_info);
                        txt_cpu_info.setText(cpu_usage + "%");
                        MagicProgressBar cpu_progress = (MagicProgressBar) findViewById(R.id.progress_cpu);
                        cpu_progress.setSmoothPercent((float) (cpu_usage / 100.0));
                    }
                });
            }
        };
    }

    /**
     * Nulling the field means a second call, such as onStop after onBackPressed, finds nothing to
     * cancel.
     */
    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
