/*
 * Checks two things in CleanerMemoryService. isScanning is true right after scanRunProcess and
 * turns false once that scan ends. getAppNameFromPackage returns the plain text of a label that
 * was installed as a SpannableString.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.SpannableString;

import com.soltanor.cleaner.system.Activity.WhiteListActivityTest;
import com.soltanor.cleaner.system.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CleanerMemoryServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void isScanningWhileTheScanRuns() {
        CleanerMemoryService service = Robolectric.setupService(CleanerMemoryService.class);
        service.scanRunProcess();
        // Checked at once, before any looper task or background work has had a chance to finish
        // the scan.
        assertTrue(service.isScanning());
        Wait.until(() -> !service.isScanning());
    }

    @Test
    public void styledAppLabelIsReadAsText() {
        WhiteListActivityTest.install("com.styled", new SpannableString("Styled"));
        // The expected value is a String, and assertEquals compares with equals, so it only passes
        // if the styled label comes back as plain text.
        assertEquals("Styled", CleanerMemoryService.getAppNameFromPackage(app, "com.styled"));
    }
}
