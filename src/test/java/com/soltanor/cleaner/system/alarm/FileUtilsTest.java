package com.soltanor.cleaner.system.alarm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUtilsTest {

    /** Sizes under 1 KB read "0 KB"; larger ones go up by 1024 to GB at most, rounded up to two decimals. */
    @Test
    public void convertFileSize() {
        assertEquals("0 KB", FileUtils.convertFileSize(0));
        assertEquals("0 KB", FileUtils.convertFileSize(1023));
        assertEquals("1.0 KB", FileUtils.convertFileSize(1024));
        assertEquals("1.47 KB", FileUtils.convertFileSize(1500));
        assertEquals("2.5 MB", FileUtils.convertFileSize(5L << 19));
        assertEquals("3.0 GB", FileUtils.convertFileSize(3L << 30));
        assertEquals("2048.0 GB", FileUtils.convertFileSize(2L << 40));
    }
}
