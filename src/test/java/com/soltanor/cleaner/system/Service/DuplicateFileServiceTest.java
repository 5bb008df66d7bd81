/*
 * Checks the duplicate finder at two levels. ScanUtils.getDuplicates picks files of equal size as
 * candidates, and getHash tells their contents apart. DuplicateFileService.startScan reports its
 * groups through the listener, and only files with the same content and the same extension are
 * grouped. Two more cases check that image icon loading does not keep files open, and that
 * isScanning holds while a scan runs.
 */
package com.soltanor.cleaner.system.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.soltanor.cleaner.system.Activity.DuplicateFileActivityTest;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.AppScanGroup;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.scan.ScanUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DuplicateFileServiceTest {

    @Test
    public void duplicatesAreSameContentWithTheSameExtension() throws IOException {
        // Mounted, so the external storage directory is the tree that gets scanned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File same1 = DuplicateFileActivityTest.write("same1.txt", "hello world");
        File same2 = DuplicateFileActivityTest.write("dir/same2.txt", "hello world");
        // "hello WORLD" has the same 11 bytes as "hello world" but different content, so it is a
        // size candidate with a different hash.
        File sameSize = DuplicateFileActivityTest.write("diff.txt", "hello WORLD");
        File otherType = DuplicateFileActivityTest.write("copy.jpg", "hello world");
        DuplicateFileActivityTest.write("noext1", "no extension");
        DuplicateFileActivityTest.write("dir/noext2", "no extension");
        // At 17 bytes no other file has this length, while the extension-less pair share 12 bytes.
        File single = DuplicateFileActivityTest.write("single.txt", "a size of its own");

        // ScanUtils: files of equal size are candidates; the hash tells their contents apart.
        List<File> candidates = ScanUtils.getDuplicates(new File[]{Environment.getExternalStorageDirectory()});
        assertTrue(candidates.contains(sameSize) && candidates.contains(otherType));
        assertFalse(candidates.contains(single));
        assertEquals(ScanUtils.getHash(same1), ScanUtils.getHash(same2));
        assertNotEquals(ScanUtils.getHash(same1), ScanUtils.getHash(sameSize));

        // The service's scan: one group, the two .txt copies; the .jpg copy and the files
        // without an extension form none.
        DuplicateFileService service = Robolectric.setupService(DuplicateFileService.class);
        final List<ArrayList<AppScanGroup>> result = new ArrayList<>();
        service.setOnScanActionListener(new DuplicateFileService.ScanListener() {
            @Override
            public void onScanDuplicateProgressUpdated(Context context, String path) {
            }

            @Override
            public void onScanDuplicateCompleted(Context context, ArrayList<AppScanGroup> groups) {
                result.add(groups);
            }

            @Override
            public void onScanDuplicateStarted(Context context) {
            }
        });
        service.startScan();
        Wait.until(() -> !result.isEmpty());

        List<AppScanGroup> found = result.get(0);
        // Only the pair of .txt copies forms a group. The .jpg copy has another extension, and the
        // files without an extension form none.
        assertEquals(1, found.size());
        Set<String> paths = new HashSet<>();
        for (AppInfo file : found.get(0).getAppScans()) {
            // For entries of a duplicate group, getPackageName holds the file's absolute path.
            paths.add(file.getPackageName());
        }
        assertEquals(new HashSet<>(Arrays.asList(same1.getAbsolutePath(), same2.getAbsolutePath())), paths);
        // The group's size is one copy's length, 11 bytes, not the 22 bytes of both copies.
        assertEquals(same1.length(), found.get(0).getFilesSize());
        assertEquals(AppScanGroup.CLEAN_STATE, found.get(0).getCleanState());
    }

    /** The image icons of the duplicate list close the files they read. */
    @Test
    public void imageIconsCloseTheirFiles() throws IOException {
        File image = DuplicateFileActivityTest.write("photo.png", "not decodable");
        // Counts the process's open file descriptors through /proc/self/fd, which exists only on
        // Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            ScanUtils.getIconByExtension(org.robolectric.RuntimeEnvironment.getApplication(), image.getPath(), new AppInfo());
        }
        // Twenty calls that each left the file open would add at least 20 descriptors. Growth
        // under 20 allows for unrelated files opened meanwhile.
        assertTrue(new File("/proc/self/fd").list().length - open < 20);
    }

    @Test
    public void isScanningWhileTheScanRuns() {
        DuplicateFileService service = Robolectric.setupService(DuplicateFileService.class);
        service.startScan();
        // Checked straight after startScan, before the background scan has had time to finish.
        assertTrue(service.isScanning());
        Wait.until(() -> !service.isScanning());
    }
}
