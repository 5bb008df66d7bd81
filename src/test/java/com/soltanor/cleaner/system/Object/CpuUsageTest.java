package com.soltanor.cleaner.system.Object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.soltanor.cleaner.system.alarm.CpuTemperature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuUsageTest {

    @Test
    public void usageIsTheBusyShareBetweenSamplesOrNegative() {
        // 200 ticks passed, 50 of them idle
        assertEquals(75, CpuUsage.getUsage(new CpuUsage(1000, 400), new CpuUsage(1200, 450)));
        assertEquals(-1, CpuUsage.getUsage(new CpuUsage(1000, 400), new CpuUsage(1000, 400)));

        // The cooler's estimate: a sample later than the host's /proc/stat gives no usage, so the
        // estimate is 0 and that sample stays the one to compare with.
        CpuUsage kept = CpuTemperature.previousUsage;
        CpuUsage later = new CpuUsage(Long.MAX_VALUE, 0);
        CpuTemperature.previousUsage = later;
        try {
            assertEquals(0f, CpuTemperature.calculateCpuTemperature(), 0f);
            assertSame(later, CpuTemperature.previousUsage);
        } finally {
            CpuTemperature.previousUsage = kept;
        }
    }
}
