/*
 * Holds the integer command codes exchanged with the device, numbered consecutively from 0x00 to
 * 0x1E. BackgroundService compares a received CommandInfo.cmd against these values to choose how
 * to read the rest of the packet.
 */
package org.dallarel.leopardboxnew;

class CMD_TYPE{
	public static final int CMD_NET_NONE					=0x00;	
	public static final int CMD_NET_LOGIN 					= 0x01;
	public static final int CMD_NET_SET_LIVE_INFO 			= 0x02;
	public static final int CMD_NET_ALIVE 					= 0x03;
	public static final int CMD_NET_LIVE_START 				= 0x04;
	public static final int CMD_NET_LIVE_STOP 				= 0x05;
	public static final int CMD_NET_FILE_LIST_REQUEST 		= 0x06;
	public static final int CMD_NET_NET_DOWNLOAD_START 		= 0x07;
	public static final int CMD_NET_NET_DOWNLOAD_STOP 		= 0x08;
	public static final int CMD_NET_FOLDER_LIST_REQUEST 	= 0x09;
	/**
	 * From the event server; BackgroundService then reads a RemoteEventInfo record and, if
	 * flagged, an attached image.
	 */
	public static final int CMD_NET_GSENSOR_EVENT_TRIGGERED 	= 0x0A;
	public static final int CMD_NET_GSENSOR_EVENT_START 		= 0x0B;
	public static final int CMD_NET_GSENSOR_EVENT_STOP 		= 0x0C;
	/**
	 * Keep-alive from the event server; BackgroundService reads no body for it and only logs it.
	 */
	public static final int CMD_NET_GSENSOR_EVENT_ALIVE 		= 0x0D;
	public static final int CMD_NET_GET_USER_SETUP			= 0x0E;
	public static final int CMD_NET_SET_USER_SETUP 			= 0x0F;
	public static final int CMD_NET_FILE_DELETE 				= 0x10;
	public static final int CMD_NET_SD_FORMAT 				= 0x11;
	public static final int CMD_NET_TIME_SYNC 				= 0x12;
	public static final int CMD_NET_GET_SYS_VERSION 			= 0x13;
	public static final int CMD_NET_FACTORY_DEFAULT 			= 0x14;
	public static final int CMD_NET_GET_GSENSOR_DATA 		= 0x15;	
	public static final int CMD_NET_GET_VERSION 				= 0x16;
	public static final int CMD_NET_SET_WIFI_SETUP 			= 0x17;
	public static final int CMD_NET_2CH_VIEW_CHANGE 			= 0x18;
	public static final int CMD_NET_SET_LBS_SETUP				= 0x19;
	public static final int CMD_NET_LBS_START					= 0x1A;
	public static final int CMD_NET_LBS_STOP					= 0x1B;
	/**
	 * From the event server; followed by an LbsDataInfo record and, when its attachedJPG is 1, an
	 * image.
	 */
	public static final int CMD_NET_LBS_DATA_SEND				= 0x1C;
	//Error	
	public static final int CMD_NET_NET_UNKNOWN 				= 0x1D;
	public static final int CMD_NET_NET_END 					= 0x1E;		
}
