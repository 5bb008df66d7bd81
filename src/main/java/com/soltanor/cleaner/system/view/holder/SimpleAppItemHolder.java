/*
 * Binds an app entry row in an expandable list: icon, name, advice label, cleanable size, and a
 * selection checkbox, plus a white-list button hidden for some scan kinds. It matches the app
 * branch of `AppItemHolder` but has no advert layout. Clicks become EventBus events carrying the
 * adapter position read at click time and the scan kind. Data changes are left to the subscribers.
 */
package com.soltanor.cleaner.system.view.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.event.CheckedScanItem;
import com.soltanor.cleaner.system.event.PackagePosition;
import com.soltanor.cleaner.system.event.ScanPosition;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.greenrobot.eventbus.EventBus;

public class SimpleAppItemHolder extends ChildViewHolder {
    private View rootView;
    public Context context;
    public ImageView iconView;
    public TextView nameText;
    public TextView sizeText;
    public TextView adviceText;
    public CheckBox checkBox;

    private LinearLayout whiteListLayout;
    public SimpleAppItemHolder(View itemView, Context context) {
        super(itemView);
        this.rootView = itemView;
        this.context = context;
        iconView = (ImageView) itemView.findViewById(R.id.iconApp);
        nameText = (TextView) itemView.findViewById(R.id.appName);
        adviceText = (TextView) itemView.findViewById(R.id.txtAdvire);
        sizeText = (TextView) itemView.findViewById(R.id.sizeDataClean);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxApp);
        whiteListLayout = (LinearLayout) itemView.findViewById(R.id.layout_add_to_white_list);
    }

    /**
     * Holders are recycled, so every view and listener is reset on each bind. The click handlers
     * capture this item and post the row's current adapter position.
     */
    public void bind(final AppInfo appInfo, final int pos) {

            // An `AppInfo` without a cached icon has its icon loaded from the installed package by
            // name on every bind.
            if (appInfo.getIcon() == null) {
                iconView.setImageDrawable(FileUtils.getIconFromPackage(appInfo.getPackageName(), context));
            } else {
                iconView.setImageDrawable(appInfo.getIcon());
            }
            nameText.setText(appInfo.getAppName());

            // `getAdvice` must not be null, because a `String` switch throws
            // `NullPointerException` on null. Unknown advice text is shown as it is in the clean
            // colour.
            switch (appInfo.getAdvice()) {
                case "Keep":
                    adviceText.setText(context.getString(R.string.advice_keep));
                    adviceText.setTextColor(context.getResources().getColor(R.color.green));
                    break;
                case "Optional":
                    adviceText.setText(context.getString(R.string.advice_optional));
                    adviceText.setTextColor(Color.BLUE);
                    break;
                default:
                    adviceText.setText(appInfo.getAdvice());
                    adviceText.setTextColor(context.getResources().getColor(R.color.advice_clean_color));
                    break;
            }

            // The cleanable size is formatted by `FileUtils.convertFileSize` for display.
            sizeText.setText(FileUtils.convertFileSize(appInfo.getCleanSize()));

            // `setChecked` does not fire the `OnClickListener`, so restoring state on bind posts
            // nothing.
            checkBox.setChecked(appInfo.isClean());

            // Scan kinds 2 and 3 cannot be added to the white list
            if (appInfo.getAppScanKind() == 2 || appInfo.getAppScanKind() == 3) {
                whiteListLayout.setVisibility(View.GONE);
            } else {
                whiteListLayout.setVisibility(View.VISIBLE);
            }
            whiteListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `getAdapterPosition` is read at tap time, so it is
                    // `RecyclerView.NO_POSITION` (-1) if the row has already left the adapter.
                    EventBus.getDefault().post(new PackagePosition(appInfo.getPackageName(), getAdapterPosition()));
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts the requested new state, the inverse of `isClean()`; the checkbox's
                    // own toggle does not change `appInfo`.
                    if (appInfo.isClean()) {
                        EventBus.getDefault().post(new CheckedScanItem(false, getAdapterPosition(), appInfo.getAppScanKind()));
                    } else
                        EventBus.getDefault().post(new CheckedScanItem(true, getAdapterPosition(), appInfo.getAppScanKind()));
                }
            });
        // The row tap sends the current position with the scan kind, so the receiver can locate
        // the item within its group.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ScanPosition(getAdapterPosition(), appInfo.getAppScanKind()));
            }
        });
    }
}
