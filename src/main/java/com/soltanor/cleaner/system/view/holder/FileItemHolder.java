/*
 * Binds one file row inside a scanned file group: name, parent folder, modified time, and a delete
 * marker when the file is selected for cleaning. The file's full path is read from
 * `getPackageName`. Taps post events carrying the file's own position and its parent group
 * position, both read from the `AppInfo` rather than from the `pos` argument.
 */
package com.soltanor.cleaner.system.view.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.soltanor.cleaner.system.Object.AppInfo;
import com.soltanor.cleaner.system.event.CheckedScanItem;
import com.soltanor.cleaner.system.event.ScanPosition;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FileItemHolder extends ChildViewHolder {
	private RelativeLayout checkDuplicateLayout;
	private ImageView iconView;
	private ImageView deleteIcon;
	private TextView fileNameText;
	private TextView filePathText;
	private TextView dateText;
	private Context context;
	private View rootView;

	public FileItemHolder(View itemView, Context context) {
		super(itemView);
		this.rootView = itemView;
		this.context = context;
		iconView = (ImageView) itemView.findViewById(R.id.img_icon_file);
		deleteIcon = (ImageView) itemView.findViewById(R.id.img_delete);
		fileNameText = (TextView) itemView.findViewById(R.id.txt_file_name);
		filePathText = (TextView) itemView.findViewById(R.id.txt_file_path);
		dateText = (TextView) itemView.findViewById(R.id.txt_date_time);
		checkDuplicateLayout = (RelativeLayout) itemView.findViewById(R.id.layout_check_duplicate);
	}

	public void bind(final AppInfo appInfo, final int pos) {
		if (appInfo.getIcon() == null) {
			iconView.setImageResource(R.drawable.ic_folder);
		} else {
			iconView.setImageDrawable(appInfo.getIcon());
		}
		fileNameText.setText(appInfo.getAppName());

		// Show the parent folder of the file, keeping the trailing slash
		String text = appInfo.getPackageName();
		// Example: "/a/b/c.txt" has its last slash at index 4, so `substring(0, 5)` gives "/a/b/";
		// a value with no slash is shown whole.
		int slashIndex = text.lastIndexOf('/');
		if (slashIndex < 0) {
			text = appInfo.getPackageName();
		} else {
			text = text.substring(0, slashIndex + 1);
		}
		filePathText.setText(text);

		// Unselected files hide the marker with `INVISIBLE`, so its space is still reserved.
		if (appInfo.isClean()) {
			deleteIcon.setVisibility(View.VISIBLE);
			deleteIcon.setImageResource(R.drawable.ic_delete);
		} else {
			deleteIcon.setVisibility(View.INVISIBLE);
		}

		// A new formatter is made on each bind. `getLastModify` is passed to `Date` as
		// milliseconds since the epoch and printed as day, month and year separated by colons,
		// then 24-hour time, in the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy HH:mm");
		sdf.setTimeZone(TimeZone.getDefault());
		String dateTime = sdf.format(new Date(appInfo.getLastModify()));
		dateText.setText(dateTime);


		checkDuplicateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appInfo.isClean()) {
					// The `CheckedScanItem` arguments here are position, new state, then parent
					// position, an order different from the app rows. The posted state is the
					// inverse of `isClean()`.
					EventBus.getDefault().post(new CheckedScanItem(appInfo.getPosition(), false, appInfo.getParentPosition()));
				} else {
					EventBus.getDefault().post(new CheckedScanItem(appInfo.getPosition(), true, appInfo.getParentPosition()));
				}
			}
		});

		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row tap posts the item and group positions so a subscriber can find the file
				// inside its group.
				EventBus.getDefault().post(new ScanPosition(appInfo.getPosition(), appInfo.getParentPosition()));
			}
		});

	}
}
