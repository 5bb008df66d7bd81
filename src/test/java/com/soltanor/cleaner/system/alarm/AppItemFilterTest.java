/*
 * Checks that the app filter's size sort puts the largest app first and returns its own ordered
 * list, leaving the caller's list as it was.
 */
package com.soltanor.cleaner.system.alarm;

import static org.junit.Assert.assertEquals;

import com.soltanor.cleaner.system.Object.AppInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppItemFilterTest {

    /** The size sort puts the largest first and leaves the caller's list in its order. */
    @Test
    public void sizeSortLargestFirst() {
        List<AppInfo> apps = Arrays.asList(new AppInfo("small", 10L), new AppInfo("big", 300L), new AppInfo("mid", 20L));

        // Built with a null context and an empty query; all three apps still come back.
        List<AppInfo> sorted = new AppItemFilter(null, apps, AppItemFilter.SortType.SIZE, "").getFilteredItems();

        assertEquals(Arrays.asList("big", "mid", "small"), names(sorted));
        // Arrays.asList supports sorting in place, so the unchanged order shows that the filter
        // sorted a separate list.
        assertEquals(Arrays.asList("small", "big", "mid"), names(apps));
    }

    private static List<String> names(List<AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (AppInfo app : apps) {
            names.add(app.getPackageName());
        }
        return names;
    }
}
