package org.dallarel.leopardboxnew;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** The LBS setup sent to the box: the switch, then this phone's number in a NUL-padded field. */
class LbsSetupInfo {
	static final int PHONE_NUMBER_SIZE = 20;

	int lbs_enable;
	String phone_number = "";

	public void sendDataBy(DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(lbs_enable);
		outputStream.write(Arrays.copyOf(phone_number.getBytes(), PHONE_NUMBER_SIZE));
		outputStream.flush();
	}
}
