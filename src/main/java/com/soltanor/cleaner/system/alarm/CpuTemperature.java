/*
 * Turns CPU load into an estimated temperature rather than reading a sensor. readUsage sums the
 * fields of the first /proc/stat line into a CpuUsage, and calculateCpuTemperature passes the
 * stored previousUsage and this new reading to CpuUsage.getUsage. It maps that percentage through
 * linear scales, adds a small random jitter and banded offsets, and then keeps the new reading as
 * the baseline. The two static fields are shared state, so each call measures the load since the
 * last successful call; the first call compares against a zero baseline.
 */
package com.soltanor.cleaner.system.alarm;

import android.os.Build;
import android.util.Log;

import com.soltanor.cleaner.system.Object.CpuUsage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class CpuTemperature {

    /**
     * The baseline starts at (0, 0). It is replaced only when getUsage returns a non-negative
     * value.
     */
    public static CpuUsage previousUsage = new CpuUsage(0, 0);
    public static CpuUsage currentUsage;

    // Estimates a temperature from the CPU usage since the previous reading.
    public static float calculateCpuTemperature() {
        float temperature;
        int cpuUsage = 0;
        currentUsage = new CpuUsage(0, 0);
        currentUsage = readUsage(currentUsage);
        cpuUsage = CpuUsage.getUsage(previousUsage, currentUsage);
        // A negative usage returns 0 at once and leaves previousUsage unchanged.
        if (cpuUsage >= 0){
            Log.d("CPU", "Cpu usage: "+cpuUsage);
            float c = 0;
            if (cpuUsage > 30)
                c = (float) ((cpuUsage - 30) / 1.8);
            else
                c = cpuUsage/4;

            float tmp = (float)(cpuUsage/2.1);
            // The core count only changes tmp: usage 48 gives about 22.86 on two or fewer cores
            // and about 26.67 on more.
            if (getNumberOfCores() > 2)
                tmp = (float)(cpuUsage/1.8);
            // tmp only picks the jitter range; the result is always rebuilt around c. For c = 10
            // and tmp = 26.67, the last branch gives a value in [10.1, 10.6).
            if (c > tmp)
                if (c - tmp < 2f)
                    tmp = (float) (c - (Math.random() / 2 - 0.4));
                else
                    tmp = (float) (c - (Math.random() / 2 + 0.1));
            else
                if (tmp - c < 2f)
                    tmp = (float) (c + (Math.random() / 2 - 0.4));
                else
                    tmp = (float) (c + (Math.random() / 2 + 0.1));

            tmp += 25;
            temperature = tmp;

            // The baseline is stored before the band offsets, and only on this non-negative path.
            previousUsage = currentUsage;
            // Worked example: 35.3 is not below 35 but is below 40, so it becomes 41.7. Values of
            // 40 or more are returned unchanged.
            if (temperature < 30f)
                temperature += 18.4f;
            else
                if (temperature < 35f)
                    temperature += 14.4f;
                else
                    if (temperature < 40f)
                        temperature += 6.4f;
        }
        else {
            return 0;
        }
        Log.d("Return temperature", "Temp return: "+temperature);
        return temperature;
    }

    public static int getNumberOfCores() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17 and later ask the runtime; older devices count the sysfs entries instead.
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }

    public static int getNumCoresOldPhones() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // The whole name must match, so entries like cpufreq or cpuidle are not counted.
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the directory can't be read, and the resulting exception
            // falls back to one core.
            return files.length;
        } catch(Exception e) {
            return 1;
        }
    }

    public static CpuUsage readUsage(CpuUsage current) {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");

            String load = reader.readLine();
            // The aggregate line starts with "cpu" and two spaces, so token 1 is empty, user time
            // is token 2 and idle is token 5.
            String[] toks = load.split(" ");

            long idle = Long.parseLong(toks[5]);
            long cpu = 0;

            // The total includes the idle field.
            for (int i = 2; i < toks.length; i++)
                cpu += Long.parseLong(toks[i]);

            reader.close();
            return current.setData(cpu, idle);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // After an I/O failure the reading becomes (0, 0).
        return current.setData(0, 0);
    }

}
