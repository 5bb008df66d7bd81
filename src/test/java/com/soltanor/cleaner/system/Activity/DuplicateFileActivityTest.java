/*
 * Drives the duplicate-file screen under Robolectric: files are written into the emulated external
 * storage, a real DuplicateFileService instance is wired in as the answer to the screen's
 * bindService, and the tests click through the RecyclerView of group and file rows that the scan
 * produces. openScanned must run before rows, fileRow and groupOf, because they read the list
 * field it sets. tearDown closes whatever controller a test left open. The second test leaves the
 * storage permission ungranted so the screen asks for it, then follows the grant into the
 * folder-tree picker.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soltanor.cleaner.system.Service.DuplicateFileService;
import com.soltanor.cleaner.system.Wait;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.dialog.FolderDetailDialog;
import com.soltanor.cleaner.system.dialog.ForceFinishDialog;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.view.holder.FileGroupHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DuplicateFileActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set up once per test in setUp and shared with the bound screen, so a test can hand it start
     * commands directly.
     */
    private DuplicateFileService service;
    private ActivityController<DuplicateFileActivity> controller;
    private RecyclerView list;

    /**
     * Creates missing parent folders and overwrites the file, so a path such as "a3.txt" lands at
     * the storage root. Content is written as UTF-8; for ASCII text the byte count equals
     * content.length(), which the freed-size check in the delete test relies on.
     */
    public static File write(String path, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    @Before
    public void setUp() {
        // The scan only sees files written by write() if external storage reports as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // bindService does not create the service under Robolectric: bind the screen to one.
        Intent bind = new Intent(app, DuplicateFileService.class);
        // setupService creates the service and runs its onCreate before its binder is handed out.
        service = Robolectric.setupService(DuplicateFileService.class);
        // Any bindService call with an intent equal to bind connects to this component and to the
        // binder of this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DuplicateFileService.class), service.onBind(bind));
        // With this off, unbinding does not call the screen's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        // Null when openScanned never ran, or when a test already destroyed the screen and cleared
        // the field itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen, waits for the scan's list and expands every group. */
    private DuplicateFileActivity openScanned() {
        controller = Robolectric.buildActivity(DuplicateFileActivity.class).setup();
        list = controller.get().findViewById(R.id.recycler_view);
        // The screen attaches its adapter only after the scan, so this waits for an adapter and at
        // least one laid-out row.
        Wait.until(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The group rows are collected first, before any click changes the list; clicking each one
        // expands it and shows its file rows.
        for (View group : rows(true)) {
            group.performClick();
        }
        return controller.get();
    }

    /** The group rows (true) or file rows (false) on screen, in order, after the list settles. */
    private List<View> rows(boolean groups) {
        // Waits for any pending layout so the child views match the adapter's current state. A row
        // counts as a file row whenever its holder is not a FileGroupHolder.
        Wait.until(() -> !list.isLayoutRequested());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ((list.getChildViewHolder(row) instanceof FileGroupHolder) == groups) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Matches the shown file name exactly and returns the first such row; a missing row throws an
     * AssertionError and fails the test.
     */
    private View fileRow(String name) {
        for (View row : rows(false)) {
            if (((TextView) row.findViewById(R.id.txt_file_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The group row above the file row of that name. */
    private View groupOf(String name) {
        View group = null;
        // Walks the visible children from the top until it reaches the named file row, keeping the
        // last group row passed. fileRow is evaluated again on every pass, and null comes back if
        // no group row lies above the file.
        for (int i = 0; list.getChildAt(i) != fileRow(name); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof FileGroupHolder) {
                group = list.getChildAt(i);
            }
        }
        return group;
    }

    /**
     * A row counts as checked for deletion exactly when its delete icon is visible.
     */
    private static boolean marked(View row) {
        return row.findViewById(R.id.img_delete).getVisibility() == View.VISIBLE;
    }

    @Test
    public void deletesTheCheckedCopiesAndOpensResult() throws Exception {
        // "same text A" is 11 bytes and is written three times; "content of b, longer" is 20 bytes
        // and is written twice, giving two groups of different sizes.
        String a = "same text A";
        File a1 = write("Download/a1.txt", a);
        File a2 = write("Music/a2.txt", a);
        File a3 = write("a3.txt", a);
        File b1 = write("Download/b1.pdf", "content of b, longer");
        File b2 = write("Docs/b2.pdf", "content of b, longer");
        // Granted before the screen opens, unlike the other test, where the screen has to request
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DuplicateFileActivity activity = openScanned();

        // Two groups; in each, every copy but the last is checked.
        assertEquals(2, rows(true).size());
        // Names of the .txt file rows in screen order, so the positions within group A can be
        // addressed.
        List<String> aRows = new ArrayList<>();
        for (View row : rows(false)) {
            String name = ((TextView) row.findViewById(R.id.txt_file_name)).getText().toString();
            if (name.endsWith(".txt")) {
                aRows.add(name);
            }
        }
        assertEquals(3, aRows.size());
        // By default every copy but the last in a group is checked, so for A the first two rows
        // are marked and the third is not.
        assertTrue(marked(fileRow(aRows.get(0))) && marked(fileRow(aRows.get(1))) && !marked(fileRow(aRows.get(2))));

        // Keep the first copy of A instead of the last: uncheck it, check the last.
        fileRow(aRows.get(0)).findViewById(R.id.layout_check_duplicate).performClick();
        fileRow(aRows.get(2)).findViewById(R.id.layout_check_duplicate).performClick();
        assertFalse(marked(fileRow(aRows.get(0))));
        assertTrue(marked(fileRow(aRows.get(2))));
        // The group checkbox of the partly checked group B clears it.
        groupOf("b1.pdf").findViewById(R.id.layout_check_duplicate_all).performClick();
        assertFalse(marked(fileRow("b1.pdf")) || marked(fileRow("b2.pdf")));

        // A tap on a row shows its details.
        fileRow("b1.pdf").performClick();
        // Tapping a file row shows a FolderDetailDialog, whose path field must hold the file's
        // absolute path.
        FolderDetailDialog detail = (FolderDetailDialog) ShadowDialog.getLatestDialog();
        assertEquals(b1.getAbsolutePath(), ((TextView) detail.findViewById(R.id.txt_file_path)).getText().toString());
        detail.dismiss();

        // Robolectric lists the scan's binding among the started services.
        shadowOf(app).clearStartedServices();
        activity.findViewById(R.id.btnDelete).performClick();
        // The system delivers the start command before the binding connects.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The result screen is started only once the clean has finished, so this polls for it.
        Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(DoneAdsActivity.class.getName(), result.getComponent().getClassName());
        // The two checked copies of the 11-byte A lead to an expected extra of 2 * 11 + 1 = 23.
        assertEquals(2L * a.length() + 1, result.getLongExtra(DoneAdsActivity.EXTRA_CLEANED_SIZE, 0));

        for (File copy : new File[]{a1, a2, a3}) {
            // Each copy of A must exist only when its name is the first listed row, the one
            // unchecked above; the file name is the assertion message.
            assertEquals(copy.getName(), copy.getName().equals(aRows.get(0)), copy.exists());
        }
        // Group B was cleared, so both of its files stay.
        assertTrue(b1.exists() && b2.exists());

        // Closing the screen releases both the scan's and the clean's connection.
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the screen a second time.
        controller = null;
        // No bound connection may remain once the screen is gone.
        assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void storageGrantLeadsToFolderPickerWhoseTreeIsStoredForDeletes() throws Exception {
        write("c1.txt", "copy");
        write("c2.txt", "copy");
        // An SD card with a size, so the screen asks for its root.
        ShadowStatFs.registerStats(FileUtils.getExtSdCardPaths(app)[0], 100, 50, 50);
        DuplicateFileActivity activity = openScanned();

        // The user grants the storage permission the screen asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Calls the screen's permission callback directly with a granted result for the request it
        // made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the screen shows a ForceFinishDialog, and its OK button starts the
        // folder-tree picker.
        ForceFinishDialog picker = (ForceFinishDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.btn_ok).performClick();

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // The answer carries read, write and persistable grant flags, so the screen can take a
        // persisted permission on the tree.
        Intent answer = new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Delivers the answer to the screen's onActivityResult as if the picker had returned it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, answer);

        SharedPreferences prefs = app.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, 0);
        // The chosen tree is kept as a string under the URI key, with a flag showing a persistable
        // permission was taken.
        assertEquals(tree.toString(), prefs.getString(PreferenceKeys.URI_KEY, null));
        assertTrue(prefs.getBoolean(PreferenceKeys.TAKE_PERSISTABLE_URI_PERMISSION_KEY, false));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }
}
