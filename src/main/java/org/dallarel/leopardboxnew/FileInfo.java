package org.dallarel.leopardboxnew;

import android.graphics.Bitmap;

/** A recording in a list: its name, size, thumbnail (or null) and whether it is checked. */
class FileInfo {
	private final String fileName;
	private final long fileSize;
	private final Bitmap thumbnail;
	boolean checked = false;

	FileInfo(String name, long size, Bitmap thumbnail) {
		this.fileName = name;
		this.fileSize = size;
		this.thumbnail = thumbnail;
	}

	FileInfo(String name, long size) {
		this(name, size, null);
	}

	String getFileName() {
		return fileName;
	}

	long getFileSize() {
		return fileSize;
	}

	Bitmap getThumbnail() {
		return thumbnail;
	}
}
