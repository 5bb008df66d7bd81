/*
 * Shows one row per AppInfo in a RecyclerView, with the package name as the only text in each row.
 * The list is used directly for both the item count and binding.
 */
package com.soltanor.cleaner.system.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.optimizer.lite.R;

import java.util.ArrayList;

public class EmptyFolderAdapter extends RecyclerView.Adapter<EmptyFolderAdapter.EmptyFolderViewHolder> {
    /**
     * Held by reference, so changes the caller makes appear once the adapter is notified.
     */
    ArrayList<AppInfo>packages;
    public EmptyFolderAdapter(ArrayList<AppInfo> pkgs) {
        packages=pkgs;

    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public void onBindViewHolder(EmptyFolderViewHolder holder, int position) {

        holder.setData(packages.get(position));
    }

    @Override
    public EmptyFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_empty_folders, parent, false);
        return new EmptyFolderViewHolder(v);
    }
    public static class EmptyFolderViewHolder extends RecyclerView.ViewHolder {

        private TextView packageNameView;

        public EmptyFolderViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, then reused on every bind after recycling.
            packageNameView = (TextView) itemView.findViewById(R.id.txt_empty_folder_package);
        }
        public void setData(AppInfo appInfo)
        {
            packageNameView.setText(appInfo.getPackageName());
        }

    }
}
