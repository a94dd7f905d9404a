package org.dallarel.leopardboxnew;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A shock event from the box: whether a picture of jpg_size bytes follows, and the event data
 * "x#y#z#shock#lat#long" in a NUL-padded field. event_data keeps the text alone.
 */
class RemoteEventInfo {
	static final int EVENT_DATA_SIZE = 128;

	int attachedJPG;
	int jpg_size;
	byte event_data[];

	public int getSizeOfSelf() {
		return 4 + 4 + EVENT_DATA_SIZE;
	}

	public void readDataBy(DataInputStream inputStream) throws IOException {
		attachedJPG = inputStream.readInt();
		jpg_size = inputStream.readInt();
		event_data = ClientSocket.textOf(ClientSocket.readField(inputStream, EVENT_DATA_SIZE)).getBytes();
	}
}
