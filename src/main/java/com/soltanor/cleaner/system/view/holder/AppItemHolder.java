/*
 * Fills one child row of an expandable list with either an app scan result or an advert, and turns
 * taps into EventBus events instead of changing data itself. The constructor looks up every
 * sub-view once. `bind` runs each time the row is shown and switches between the two layouts held
 * in the same item view, hiding the other. Every event carries the `pos` passed to `bind` and,
 * where relevant, the scan kind, so subscribers can find the item and update the list. The install
 * button also counts its clicks in shared preferences before opening a market link.
 */
package com.soltanor.cleaner.system.view.holder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.config.PreferenceKeys;
import com.soltanor.cleaner.system.event.CheckedScanItem;
import com.soltanor.cleaner.system.event.CloseFlag;
import com.soltanor.cleaner.system.event.PackagePosition;
import com.soltanor.cleaner.system.event.ScanPosition;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.greenrobot.eventbus.EventBus;

public class AppItemHolder extends ChildViewHolder {
	public Context context;
	public ImageView iconView;
	public TextView nameText;
	public TextView sizeText;
	public TextView adviceText;
	public CheckBox checkBox;
	private View rootView;
	/**
	 * `normalLayout` and `adsLayout` are siblings inside the same item view, and `bind` makes
	 * exactly one of them visible.
	 */
	private View normalLayout;
	private View adsLayout;
	private LinearLayout whiteListLayout;

	public AppItemHolder(View itemView, Context context) {
		super(itemView);
		this.rootView = itemView;
		this.context = context;
		iconView = (ImageView) itemView.findViewById(R.id.iconApp);
		nameText = (TextView) itemView.findViewById(R.id.appName);
		adviceText = (TextView) itemView.findViewById(R.id.txtAdvire);
		sizeText = (TextView) itemView.findViewById(R.id.sizeDataClean);
		checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxApp);
		normalLayout = itemView.findViewById(R.id.layout_list_item);
		adsLayout = itemView.findViewById(R.id.layout_list_item_ads);
		whiteListLayout = (LinearLayout) itemView.findViewById(R.id.layout_add_to_white_list);
	}

	public void bind(AppInfo appInfo, int pos) {
		// Scan kind 5 shows the ad row instead of the app entry
		if (appInfo.getAppScanKind() == 5)
		{
			normalLayout.setVisibility(View.GONE);
			adsLayout.setVisibility(View.VISIBLE);
			// Clears the row tap handler left by an earlier app binding of this recycled holder,
			// so tapping the ad row does not post a `ScanPosition` for a stale item.
			rootView.setOnClickListener(null);
			ImageButton closeAd = (ImageButton) rootView.findViewById(R.id.txt_ads_close);
			closeAd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only asks subscribers to close the ad; the holder does not hide the row
					// itself.
					EventBus.getDefault().post(new CloseFlag(true));
				}
			});
			Button btnInstall = (Button) rootView.findViewById(R.id.btn_ads_install);
			btnInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences pref = context.getSharedPreferences(PreferenceKeys.CLEAN_SETTING_KEY, Context.MODE_PRIVATE);
					// A missing count reads as 0 and is written back plus one, so a stored 2
					// becomes 3; `commit` writes synchronously before the store activity starts.
					int adsTime = pref.getInt(PreferenceKeys.APP_ADS_KEY, 0);
					Log.d("Ads Holder", "time click ads app " + adsTime);
					pref.edit().putInt(PreferenceKeys.APP_ADS_KEY, adsTime + 1).commit();
					// `ACTION_VIEW` lets the system pick an app that handles the market scheme; if
					// none exists, `startActivity` throws `ActivityNotFoundException`.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.soltanor.antivirus"));
					context.startActivity(intent);
				}
			});
		}
		else {
			adsLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.VISIBLE);
			// An `AppInfo` without a cached icon has its icon loaded from the installed package by
			// name on every bind.
			if (appInfo.getIcon() == null) {
				iconView.setImageDrawable(FileUtils.getIconFromPackage(appInfo.getPackageName(), context));
			} else {
				iconView.setImageDrawable(appInfo.getIcon());
			}
			nameText.setText(appInfo.getAppName());

			// `getAdvice` must not be null, because a `String` switch throws
			// `NullPointerException` on null. The two known values get localized labels, and any
			// other text is shown as it is in the clean colour.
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

			sizeText.setText(FileUtils.convertFileSize(appInfo.getCleanSize()));

			// `setChecked` does not fire the `OnClickListener`, so restoring the model state here
			// posts no event.
			checkBox.setChecked(appInfo.isClean());

         // Scan kinds 2 and 3 cannot be added to the white list
         if(appInfo.getAppScanKind() == 2 || appInfo.getAppScanKind() == 3) {
            whiteListLayout.setVisibility(View.GONE);
         }else{
            whiteListLayout.setVisibility(View.VISIBLE);
         }
         // The listener is replaced on every bind, so it posts the package name and bind-time
         // `pos` of the current item, never a previous one.
         whiteListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               EventBus.getDefault().post(new PackagePosition(appInfo.getPackageName(), pos));
            }
         });
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posts the requested new state, the inverse of `isClean()`; the holder itself
					// leaves `appInfo` unchanged.
					if (appInfo.isClean()) {
						EventBus.getDefault().post(new CheckedScanItem(false, pos, appInfo.getAppScanKind()));
					} else
						EventBus.getDefault().post(new CheckedScanItem(true, pos, appInfo.getAppScanKind()));
				}

			});

			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere else on the row posts the bind-time position with the scan
					// kind.
					EventBus.getDefault().post(new ScanPosition(pos, appInfo.getAppScanKind()));
				}
			});
		}
	}
}
