/*
 * Feeds an expandable RecyclerView of junk kinds. Each AppGroupItem header, with its cleanKind, is
 * bound into ScanItemHolder, and each AppInfo of its appScans list into a SimpleAppItemHolder
 * built from list_item_app_child. It shares the parent layout and holder with BoostAdapter and
 * differs only in the child row. AppGroupItem always reports itself as initially expanded, so
 * every group opens showing its children.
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
import com.soltanor.cleaner.system.view.holder.ScanItemHolder;
import com.soltanor.cleaner.system.view.holder.SimpleAppItemHolder;

import java.util.List;

public class JunkGroupAdapter extends ExpandableRecyclerAdapter<ScanItemHolder, SimpleAppItemHolder> {
    private LayoutInflater inflater;
    Context context;

    public JunkGroupAdapter(Context context, List<? extends ParentListItem> parentList) {
        super(parentList);
        this.context = context;
        // The context is stored for SimpleAppItemHolder; ScanItemHolder is built without it.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ScanItemHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = inflater.inflate(R.layout.list_item_app_parent, parentViewGroup, false);
        return new ScanItemHolder(view);
    }

    @Override
    public SimpleAppItemHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = inflater.inflate(R.layout.list_item_app_child, childViewGroup, false);
        return new SimpleAppItemHolder(view, context);
    }

    @Override
    public void onBindParentViewHolder(ScanItemHolder parentViewHolder, int position,
                                       ParentListItem parentListItem) {
        AppGroupItem appGroupItem = (AppGroupItem) parentListItem;
        // The header holder gets no position, unlike the child holder below.
        parentViewHolder.bind(appGroupItem);
    }

    @Override
    public void onBindChildViewHolder(SimpleAppItemHolder childViewHolder, int position,
                                      Object childListItem) {
        AppInfo appInfo = (AppInfo) childListItem;
        // The library's position is passed on to the holder as it is.
        childViewHolder.bind(appInfo, position);
    }


}
