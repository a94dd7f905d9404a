package org.dallarel.leopardboxnew;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The box's location report in LBS mode: whether a picture of jpg_size bytes follows, then the
 * position record. position stays null until a report has been read.
 */
class LbsDataInfo {
	int attachedJPG;
	int jpg_size;
	EventDataInfo position = null;

	public int getSizeOfSelf() {
		return 4 + 4 + new EventDataInfo().getSizeOfSelf();
	}

	public void readDataBy(DataInputStream inputStream) throws IOException {
		attachedJPG = inputStream.readInt();
		jpg_size = inputStream.readInt();
		EventDataInfo report = new EventDataInfo();
		report.readDataBy(inputStream);
		position = report;
	}
}
