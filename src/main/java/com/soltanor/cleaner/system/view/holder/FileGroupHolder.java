/*
 * Binds the parent row of a group of scanned files: icon, expand arrow, a delete marker showing
 * how much of the group is selected, a file count, a position label and the total size. A tap on
 * the select area posts a `CheckedPosition` event with the group's own stored position. Selection
 * changes are therefore applied by whichever subscriber handles that event, not by the holder.
 */
package com.soltanor.cleaner.system.view.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.soltanor.cleaner.system.Object.AppScanGroup;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.event.CheckedPosition;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.greenrobot.eventbus.EventBus;

public class FileGroupHolder extends ParentViewHolder {
	private RelativeLayout checkDuplicateLayout;
	private ImageView iconView;

	private ImageView deleteAllIcon;
	private ImageView expandIcon;
	private TextView fileCountText;
	private TextView groupPositionText;
	private TextView sizeText;
	private Context context;

	public FileGroupHolder(View itemView, Context context) {
		super(itemView);
		this.context = context;
		iconView = (ImageView) itemView.findViewById(R.id.img_icon_file);
		deleteAllIcon = (ImageView) itemView.findViewById(R.id.img_delete_all);
		expandIcon = (ImageView) itemView.findViewById(R.id.img_collapse_expand);
		fileCountText = (TextView) itemView.findViewById(R.id.txt_file_count);
		groupPositionText = (TextView) itemView.findViewById(R.id.txt_position_group);
		sizeText = (TextView) itemView.findViewById(R.id.size_file_clean);
		checkDuplicateLayout = (RelativeLayout) itemView.findViewById(R.id.layout_check_duplicate_all);
	}

	public void bind(final AppScanGroup appScanGroup, final int pos) {
		// Groups without their own icon fall back to the folder image.
		if (appScanGroup.getIcon() == null) {
         iconView.setImageResource(R.drawable.ic_folder);
	}else{
		iconView.setImageDrawable(appScanGroup.getIcon());
	}
		// The arrow points up while expanded and down while collapsed; it reflects `isExpand` at
		// bind time and changes only on the next bind.
		if (appScanGroup.isExpand()) {
			expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_up));
		} else {
			expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_dow));
		}

		// `CLEAN_STATE_ALL` shows the full delete icon and `CLEAN_STATE_PARTIAL` the alternate
		// one. Any other state hides the marker with `INVISIBLE`, which keeps its space in the
		// layout.
		if (appScanGroup.getCleanState() == AppScanGroup.CLEAN_STATE_ALL) {
			deleteAllIcon.setVisibility(View.VISIBLE);
			deleteAllIcon.setImageResource(R.drawable.ic_delete);
		} else if (appScanGroup.getCleanState() == AppScanGroup.CLEAN_STATE_PARTIAL) {
			deleteAllIcon.setVisibility(View.VISIBLE);
			deleteAllIcon.setImageResource(R.drawable.ic_delete1);
		} else {
			deleteAllIcon.setVisibility(View.INVISIBLE);
		}

		fileCountText.setText(appScanGroup.getNumFileDelete());
		groupPositionText.setText(appScanGroup.getPositionGroup());
		sizeText.setText(FileUtils.convertFileSize(appScanGroup.getFilesSize()));

		checkDuplicateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects the whole group only from `CLEAN_STATE_NONE`; from `ALL` or `PARTIAL` it
				// posts false, so a partly selected group is cleared rather than completed.
				if (appScanGroup.getCleanState() == AppScanGroup.CLEAN_STATE_NONE) {
					// Uses the group's stored position, not the `pos` argument of `bind`.
					EventBus.getDefault().post(new CheckedPosition(true, appScanGroup.getPosition()));
				} else {
					EventBus.getDefault().post(new CheckedPosition(false, appScanGroup.getPosition()));
				}
			}
		});
	}
}
