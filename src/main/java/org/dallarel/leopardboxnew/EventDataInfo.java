/*
 * Holds one binary event record read from a DataInputStream. readDataBy reads five big-endian ints
 * and then five byte fields in a fixed order, and that order, not the order the fields are
 * declared in, is the record layout.
 */
package org.dallarel.leopardboxnew;

import java.io.DataInputStream;
import java.io.IOException;

class EventDataInfo
{
	// String 및 Int 값은 1Byte 정렬시킴
	int dataValid;
	byte dateStr[] = new byte[10];
	byte timeStr[] = new byte[10];
	byte latString[] = new byte[20];
	byte longString[] = new byte[20];
	byte speed[] = new byte[20];
	int gSensorX;
	int gSensorY;
	int gSensorZ;
	int GPSType;
	
	
	/**
	 * The 100 bytes are the five 4-byte ints (20) plus the byte fields 10+10+20+20+20 (80), the
	 * same count that readDataBy consumes.
	 */
	public int getSizeOfSelf()
	{
		return (100);
	}
	
	public void readDataBy(DataInputStream inputStream) throws IOException
	{
		dataValid = inputStream.readInt();
		gSensorX = inputStream.readInt();
		gSensorY = inputStream.readInt();
		gSensorZ = inputStream.readInt();
		GPSType = inputStream.readInt();
		
		inputStream.read(dateStr, 0, dateStr.length);
		inputStream.read(timeStr, 0, timeStr.length);
		inputStream.read(latString, 0, latString.length);
		inputStream.read(longString, 0, longString.length);
		inputStream.read(speed, 0, speed.length);
	}
};
