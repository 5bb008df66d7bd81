/*
 * Binds the header row of one clean category and lets its checkbox select or clear the whole
 * category. The constructor loads the five category labels from resources once, and `bind` picks
 * one by the numeric clean kind. It also shows the category's total cleanable size and its
 * all-selected state.
 */
package com.soltanor.cleaner.system.view.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.soltanor.cleaner.system.Object.AppGroupItem;
import com.soltanor.cleaner.system.alarm.FileUtils;
import com.soltanor.cleaner.system.event.ScanKindCheck;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.greenrobot.eventbus.EventBus;

public class ScanItemHolder extends ParentViewHolder {

	private TextView parentText;
	private TextView sizeText;

	public CheckBox checkBox;
	private String scanCacheText;
	private String scanResidualText;
	private String scanAdvertText;
	private String scanObsoleteText;
	private String scanAdvanceMemoryText;

	public ScanItemHolder(View itemView) {
		super(itemView);
		scanCacheText = itemView.getResources().getString(R.string.scanning_cache);
		scanResidualText = itemView.getResources().getString(R.string.scanning_residual);
		scanAdvertText = itemView.getResources().getString(R.string.scanning_advert);
		scanObsoleteText = itemView.getResources().getString(R.string.scanning_obsolete);
		scanAdvanceMemoryText = itemView.getResources().getString(R.string.scanning_advance_memory);
		parentText = (TextView) itemView.findViewById(R.id.txtListItemAppParent);
		sizeText = (TextView) itemView.findViewById(R.id.sizeScan);
		checkBox = (CheckBox) itemView.findViewById(R.id.checkBoxScan);
	}

	public void bind(final AppGroupItem appGroupItem) {
		// Kinds 0 to 4 map to their labels. Any other value leaves the text from the previous
		// binding of this recycled row.
		switch (appGroupItem.getCleanKind()) {
		case 0:
			parentText.setText(scanCacheText);
			break;
		case 1:
			parentText.setText(scanResidualText);
			break;
		case 2:
			parentText.setText(scanAdvertText);
			break;
		case 3:
			parentText.setText(scanObsoleteText);
			break;
		case 4:
			parentText.setText(scanAdvanceMemoryText);
			break;
		}

		sizeText.setText(FileUtils.convertFileSize(appGroupItem.getCleanKindSize()));

		// Checked only when the whole category is marked for cleaning.
		checkBox.setChecked(appGroupItem.isCleanAll());
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posts the inverse of `isCleanAll` together with the kind; `appGroupItem` is not
				// modified here.
				if (appGroupItem.isCleanAll()) {
					EventBus.getDefault().post(new ScanKindCheck(appGroupItem.getCleanKind(), false));
				} else {
					EventBus.getDefault().post(new ScanKindCheck(appGroupItem.getCleanKind(), true));
				}
			}
		});
	}
}
