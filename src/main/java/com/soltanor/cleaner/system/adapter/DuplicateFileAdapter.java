/*
 * Feeds the duplicate-file screen's expandable RecyclerView. Each parent is an AppScanGroup, one
 * set of duplicate files, bound into FileGroupHolder, and each child is one AppInfo file, bound
 * into FileItemHolder. Both holders receive the context and the position the library passes.
 * Binding casts the items, so the list must hold AppScanGroup objects whose appScans lists contain
 * AppInfo.
 */
package com.soltanor.cleaner.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.Object.AppScanGroup;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.view.holder.FileGroupHolder;
import com.soltanor.cleaner.system.view.holder.FileItemHolder;

import java.util.List;

public class DuplicateFileAdapter extends ExpandableRecyclerAdapter<FileGroupHolder, FileItemHolder> {
    private LayoutInflater inflater;
    Context context;

    public DuplicateFileAdapter(Context context, List<? extends ParentListItem> parentList) {
        // The library reads each group's isInitiallyExpanded, which here is the group's expand
        // flag, to decide which groups start open.
        super(parentList);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public FileGroupHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        // Inflated with attachToRoot false, so RecyclerView, not the inflater, adds the row.
        View view = inflater.inflate(R.layout.list_item_duplicate_parent, parentViewGroup, false);
        return new FileGroupHolder(view,context);
    }

    @Override
    public FileItemHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = inflater.inflate(R.layout.list_item_duplicate_child, childViewGroup, false);
        return new FileItemHolder(view,context);
    }

    @Override
    public void onBindParentViewHolder(FileGroupHolder parentViewHolder, int position,
                                       ParentListItem parentListItem) {
        AppScanGroup appGroupItem = (AppScanGroup) parentListItem;
        parentViewHolder.bind(appGroupItem,position);
    }

    @Override
    public void onBindChildViewHolder(FileItemHolder childViewHolder, int position,
                                      Object childListItem) {
        AppInfo appInfo = (AppInfo) childListItem;
        // Children are the entries of AppScanGroup.getChildItemList, its appScans list, so the
        // cast holds only while that list contains AppInfo.
        childViewHolder.bind(appInfo, position);
    }


}
