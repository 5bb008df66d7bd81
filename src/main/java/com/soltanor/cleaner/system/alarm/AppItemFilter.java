/*
 * Sorts a list of apps by name or by size and then narrows it to the apps whose name contains a
 * search text, ignoring case. The constructor runs sortAndFilter once, and sortAndFilter can be
 * called again with a new sort or query. Each run replaces the stored list with its sorted copy
 * and rebuilds the filtered list from it, which getFilteredItems hands back.
 */
package com.soltanor.cleaner.system.alarm;

import android.content.Context;

import com.soltanor.cleaner.system.Object.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppItemFilter {
    private List<AppInfo> items = new ArrayList<>();
    private List<AppInfo> filteredItems = new ArrayList<>();

    public List<AppInfo> getFilteredItems() {
        return filteredItems;
    }

    /**
     * Keeps the given list itself, not a copy, and sorts and filters only when it has items; an
     * empty list just gives an empty filtered list.
     */
    public AppItemFilter(Context context, List<AppInfo> list, final AppItemFilter.SortType sortType, String query) {
        this.items = list;
        if (this.items.size() > 0) {
            sortAndFilter(context, sortType, query);
        } else {
            this.filteredItems = new ArrayList<>(this.items);
        }
    }

    public enum SortType {
        APP_NAME, SIZE
    }

    public void sortAndFilter(Context context, final AppItemFilter.SortType sortType, String query) {
        List<AppInfo> filteredItems;

        filteredItems = new ArrayList<>(this.items);

        // Sorting
        Collections.sort(filteredItems, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                switch (sortType) {
                    case APP_NAME:
                        return lhs.getAppName().compareToIgnoreCase(rhs.getAppName());
                    case SIZE:
                        // The arguments are swapped so larger sizes come first: sizes 5 and 20
                        // sort as 20, 5.
                        return Long.compare(rhs.getCleanSize(), lhs.getCleanSize());
                }

                return 0;
            }
        });
        // The sorted copy becomes the stored list, so a later call with only a new query starts
        // from this order.
        this.items = filteredItems;

        filteredItems = new ArrayList<>();

        // A null or empty query keeps every app, in sorted order.
        if (query == null || query.equals("")) {
            this.filteredItems = new ArrayList<>(this.items);
        } else {

            // Filtering
            Locale currentLocale;
            try {
                // Uses the locale from the context's configuration for lower-casing both sides,
                // and the default locale if that lookup throws NullPointerException.
                currentLocale = context.getResources().getConfiguration().locale;
            } catch (NullPointerException e) {
                currentLocale = Locale.getDefault();
            }

            for (AppInfo appInfo : this.items) {
                if (appInfo.getAppName().toLowerCase(currentLocale).contains(query.toLowerCase(currentLocale))) {
                    filteredItems.add(appInfo);
                }
            }
            this.filteredItems = filteredItems;

        }
    }

}
