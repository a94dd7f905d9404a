package org.dallarel.leopardboxnew;

import java.io.DataInputStream;
import java.io.IOException;

/** A command from the box: one CMD_TYPE int. */
class CommandInfo {
	int cmd;

	public int getSizeOfSelf() {
		return 4;
	}

	public void readDataBy(DataInputStream inputStream) throws IOException {
		cmd = inputStream.readInt();
	}
}
