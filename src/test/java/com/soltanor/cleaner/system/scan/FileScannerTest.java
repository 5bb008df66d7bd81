/*
 * Builds files and folders under Robolectric's external storage root and checks the scanner's two
 * results. getResult lists files whose extension is "apk" in any case. getEmptyFolder lists
 * folders that hold nothing, apart from the excluded paths. Results are compared as sets, so their
 * order does not matter.
 */
package com.soltanor.cleaner.system.scan;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {
    private File root;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
    }

    /** A file is an APK by its "apk" extension in any case; dot-files, other extensions and hidden top folders are not. */
    @Test
    public void apkRule() throws IOException {
        File lower = file("Download/a.apk");
        File upper = file("Download/deep/B.APK");
        File top = file("c.apk");
        file("Download/notes.txt");
        // A file named ".apk" counts as a dot-file and "apk" has no extension, so neither is
        // listed.
        file("Download/.apk");
        file("Download/apk");
        // The APK inside a hidden top folder is skipped.
        file(".hidden/d.apk");

        assertEquals(set(lower, upper, top), set(new FileScanner(RuntimeEnvironment.getApplication()).getResult()));
    }

    /**
     * A folder is empty when it holds no folder and no file, and its path
     * names no system, Android, lost.dir, camera or own-package folder.
     */
    @Test
    public void emptyFolderRule() throws IOException {
        File empty = folder("Empty");
        // Only Child is empty, because Parent holds Child.
        File nested = folder("Parent/Child");
        file("Full/a.txt");
        // A file with no extension still makes its folder non-empty.
        file("Notes/README");
        // Empty folders under these paths are left out of the result.
        folder("Android/obb/game");
        folder("DCIM/Camera");
        folder("LOST.DIR");
        folder("Backup/data");
        folder(RuntimeEnvironment.getApplication().getPackageName());

        assertEquals(set(empty, nested), set(new FileScanner(RuntimeEnvironment.getApplication()).getEmptyFolder()));
    }

    private File folder(String path) {
        File dir = new File(root, path);
        // mkdirs returns false when the folder already exists; its result is ignored.
        dir.mkdirs();
        return dir;
    }

    private File file(String path) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // The files are empty, which shows that the APK rule goes by name alone.
        file.createNewFile();
        return file;
    }

    private static Set<File> set(File... files) {
        return new HashSet<>(List.of(files));
    }

    private static Set<File> set(List<File> files) {
        return new HashSet<>(files);
    }
}
