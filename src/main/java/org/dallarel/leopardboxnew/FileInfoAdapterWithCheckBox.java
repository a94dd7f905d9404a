/*
 * Turns a list of FileInfo recordings into rows of the given layout, filling in each item's
 * thumbnail, name and size. Check marks live in FileInfo.checked rather than in the views. getView
 * copies the mark into a recycled check box, and that box's listener writes changes back to the
 * item. getCheckedFileList then reads the marks from the items alone, so rows scrolled off screen
 * still count.
 */
package org.dallarel.leopardboxnew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of recordings: the thumbnail, the name and size, and, where the layout has one, a check
 * box that marks the recording itself, so the marks stay right when rows move.
 */
class FileInfoAdapterWithCheckBox extends ArrayAdapter<FileInfo> {
	/**
	 * The row layout to inflate; a layout without R.id.rowCheckBox gives rows with no mark at all.
	 */
	private final int layout;

	FileInfoAdapterWithCheckBox(Context context, int layout, ArrayList<FileInfo> fileList) {
		super(context, layout, fileList);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		final FileInfo fileInfo = getItem(position);
		((ImageView) row.findViewById(R.id.rowImage)).setImageBitmap(fileInfo.getThumbnail());
		((TextView) row.findViewById(R.id.rowName)).setText(fileInfo.getFileName());
		((TextView) row.findViewById(R.id.rowSize)).setText(fileInfo.getFileSize() + " bytes");

		CheckBox checkBox = (CheckBox) row.findViewById(R.id.rowCheckBox);
		if (checkBox != null) {
			// The old listener must be dropped first: on a recycled row it still points at the
			// previous item, and setChecked would write this item's mark into that one.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(fileInfo.checked);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					fileInfo.checked = isChecked;
				}
			});
		}
		return row;
	}

	ArrayList<FileInfo> getCheckedFileList() {
		ArrayList<FileInfo> checkedList = new ArrayList<FileInfo>();
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).checked) checkedList.add(getItem(i));
		}
		return checkedList;
	}
}
