/*
 * Reads a 16-byte frame header as four big-endian ints; getSizeOfSelf gives the byte count callers
 * wait for before reading.
 */
package org.dallarel.leopardboxnew;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;

class Bankheader{
	int size;
	int frametype;
	int width;
	int height;
	
	public int getSizeOfSelf(){		
		return 	4+4+4+4;	//size + frametype + width + height
	}
	
	public void readDataBy(DataInputStream disReceive) throws IOException{
		size=disReceive.readInt();		
		frametype=disReceive.readInt();
		width=disReceive.readInt();
		height=disReceive.readInt();
	}
	
	public void print(){
		// Frame size is size minus the 16 header bytes, e.g. size 1016 gives 1000.
		Log.i("org.dallarel.leopard","bp Size : "+size + " frametype :"+frametype + " width: "+width+" height : "+height + " frame Size: "+(size-getSizeOfSelf()));
	}
}
