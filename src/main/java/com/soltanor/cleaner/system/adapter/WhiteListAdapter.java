/*
 * Shows whitelisted apps in a RecyclerView, one row per WhiteListApp with an icon, a name and a
 * delete button. Tapping delete posts a PackageHolder with the row's package name to the default
 * EventBus. The adapter neither removes the row nor changes its list itself; any handling is left
 * to subscribers of that event. The activity is passed through to each bind so that missing icons
 * can be looked up by package name.
 */
package com.soltanor.cleaner.system.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltanor.cleaner.system.Object.WhiteListApp;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.event.PackageHolder;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class WhiteListAdapter extends RecyclerView.Adapter<WhiteListAdapter.WhiteListViewHolder> {


    private List<WhiteListApp> apps;
    private Activity activity;
    public WhiteListAdapter(List<WhiteListApp> apps,Activity activity) {
        this.apps = apps;
        this.activity=activity;
    }


    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(WhiteListViewHolder holder, int position) {

        holder.bind(apps.get(position),activity);
    }

    @Override
    public WhiteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_app_white_list, parent, false);
        return new WhiteListViewHolder(v);
    }

    public class WhiteListViewHolder extends RecyclerView.ViewHolder {


        private ImageView iconView;
        private TextView appNameView;
        private ImageView deleteView;

        public WhiteListViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iconApp);
            appNameView = itemView.findViewById(R.id.appName);

            deleteView = itemView.findViewById(R.id.img_del_white_list);

        }

        /**
         * The app parameter is final so the click listener below can capture it.
         */
        public void bind(final WhiteListApp app,Activity activity) {
            // If there is no stored icon, it is looked up by package name on every bind; the
            // result is not saved back to the app.
            if(app.getIcon()==null)
            {
                iconView.setImageDrawable(FileUtils.getIconFromPackage(app.getPackageName(),activity));
            }
            else
            iconView.setImageDrawable(app.getIcon());
            appNameView.setText(app.getAppName());
            // A new listener is set on each bind, so a recycled row always posts the package of
            // the app it currently shows.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new PackageHolder(app.getPackageName()));
                }
            });



        }
    }
}
