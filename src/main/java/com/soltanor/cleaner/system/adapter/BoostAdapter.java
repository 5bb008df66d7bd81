/*
 * Feeds an expandable RecyclerView whose parents are AppGroupItem headers, bound into
 * ScanItemHolder, and whose children are the AppInfo entries of each group's list, bound into
 * AppItemHolder. The library asks for holders by kind through the two create methods. It then
 * binds each row by casting the list item it hands over, so the parent list must hold only
 * AppGroupItem objects.
 */
package com.soltanor.cleaner.system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.optimizer.lite.R;
import com.soltanor.cleaner.system.view.holder.AppItemHolder;
import com.soltanor.cleaner.system.view.holder.ScanItemHolder;

import java.util.List;

/**
 * Same parent rows as JunkGroupAdapter. Children use the list_item_app_ads layout and bind
 * into AppItemHolder.
 */
public class BoostAdapter extends ExpandableRecyclerAdapter<ScanItemHolder, AppItemHolder> {
    private LayoutInflater inflater;
    Context context;

    public BoostAdapter(Context context, List<? extends ParentListItem> parentList) {
        super(parentList);
        // Kept for the child holders, which take the context; parent holders are built without it.
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ScanItemHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        // With attachToRoot false, the parent only supplies layout parameters, and RecyclerView
        // adds the view itself.
        View view = inflater.inflate(R.layout.list_item_app_parent, parentViewGroup, false);
        return new ScanItemHolder(view);
    }

    @Override
    public AppItemHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = inflater.inflate(R.layout.list_item_app_ads, childViewGroup, false);
        return new AppItemHolder(view, context);
    }

    @Override
    public void onBindParentViewHolder(ScanItemHolder parentViewHolder, int position,
                                       ParentListItem parentListItem) {
        AppGroupItem appGroupItem = (AppGroupItem) parentListItem;
        parentViewHolder.bind(appGroupItem);
    }

    @Override
    public void onBindChildViewHolder(AppItemHolder childViewHolder, final int position,
                                      Object childListItem) {
        // Children come from AppGroupItem.getChildItemList, which returns the appScans list, so
        // each one is an AppInfo.
        AppInfo appInfo = (AppInfo) childListItem;

        // The position the library passes is handed on unchanged to the holder.
        childViewHolder.bind(appInfo,position);
    }


}
