package org.dallarel.leopardboxnew;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The header before each packet of a download. remain_size counts the bytes not yet sent,
 * this packet's included, and 0 ends the file; total_size 0 means the box has no such file.
 * With jpg_attached 1, jpg_size bytes of thumbnail come before the packet.
 */
class RemoteFileTransferInfo {
	int total_size;
	int remain_size;
	int packet_size;
	int work_progress;
	int jpg_attached;
	int jpg_size;

	public int getSizeOfSelf() {
		return 6 * 4;
	}

	public void readDataBy(DataInputStream inputStream) throws IOException {
		total_size = inputStream.readInt();
		remain_size = inputStream.readInt();
		packet_size = inputStream.readInt();
		work_progress = inputStream.readInt();
		jpg_attached = inputStream.readInt();
		jpg_size = inputStream.readInt();
	}
}
