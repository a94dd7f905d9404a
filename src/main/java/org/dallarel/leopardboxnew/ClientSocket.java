package org.dallarel.leopardboxnew;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * The phone's two TCP connections to the box at PreferenceInfo.ip_address: the command connection
 * (recording list, downloads, live picture) and the event connection (shock events and LBS).
 * Streams are big-endian and each command is one CMD_TYPE int.
 */
class ClientSocket {
	static final int COMMAND_PORT = 8760;
	static final int EVENT_PORT = 8761;
	// File names travel in a fixed-size field, padded with NULs.
	static final int FILE_NAME_SIZE = 64;
	static final int TIMEOUT_MILLIS = 5000;

	static Socket socket = null;
	static DataInputStream socketInputStream = null;
	static DataOutputStream socketOutputStream = null;

	static Socket eventSocket = null;
	static DataInputStream socketInputEvent = null;
	static DataOutputStream socketOutputEvent = null;
	static boolean isEventConnected = false;

	static boolean connectServer(Context context) {
		disconnect();
		try {
			socket = open(COMMAND_PORT);
			socketInputStream = new DataInputStream(socket.getInputStream());
			socketOutputStream = new DataOutputStream(socket.getOutputStream());
			return true;
		} catch (IOException e) {
			Log.i("org.dallarel.leopardboxnew", "Command connection failed: " + e);
			return false;
		}
	}

	static void disconnect() {
		close(socket);
		socket = null;
	}

	static boolean connectEventServer(Context context) {
		disconnectEventServer();
		try {
			eventSocket = open(EVENT_PORT);
			socketInputEvent = new DataInputStream(eventSocket.getInputStream());
			socketOutputEvent = new DataOutputStream(eventSocket.getOutputStream());
			isEventConnected = true;
		} catch (IOException e) {
			Log.i("org.dallarel.leopardboxnew", "Event connection failed: " + e);
		}
		return isEventConnected;
	}

	static void disconnectEventServer() {
		isEventConnected = false;
		close(eventSocket);
		eventSocket = null;
	}

	private static Socket open(int port) throws IOException {
		Socket newSocket = new Socket();
		// The screens wait until available() holds a whole packet or picture: the buffer must hold it.
		newSocket.setReceiveBufferSize(1 << 20);
		newSocket.connect(new InetSocketAddress(PreferenceInfo.ip_address, port), TIMEOUT_MILLIS);
		newSocket.setSoTimeout(TIMEOUT_MILLIS);
		return newSocket;
	}

	private static void close(Socket oldSocket) {
		try {
			if (oldSocket != null) oldSocket.close();
		} catch (IOException e) {
		}
	}

	private static void send(DataOutputStream output, int cmd) {
		// Stopping may come before any connection was made.
		if (output == null) return;
		try {
			output.writeInt(cmd);
			output.flush();
		} catch (IOException e) {
			Log.i("org.dallarel.leopardboxnew", "Command " + cmd + " not sent: " + e);
		}
	}

	static void sendCommandFileListRequest() { send(socketOutputStream, CMD_TYPE.CMD_NET_FILE_LIST_REQUEST); }

	static void sendCommandStartFileDownload() { send(socketOutputStream, CMD_TYPE.CMD_NET_NET_DOWNLOAD_START); }

	static void sendCommandStopFileDownload() { send(socketOutputStream, CMD_TYPE.CMD_NET_NET_DOWNLOAD_STOP); }

	static void sendCommandLiveStart() { send(socketOutputStream, CMD_TYPE.CMD_NET_LIVE_START); }

	static void sendCommandLiveStop() { send(socketOutputStream, CMD_TYPE.CMD_NET_LIVE_STOP); }

	static void sendCommandStartEvent() { send(socketOutputEvent, CMD_TYPE.CMD_NET_GSENSOR_EVENT_START); }

	static void sendCommandStopEvent() { send(socketOutputEvent, CMD_TYPE.CMD_NET_GSENSOR_EVENT_STOP); }

	// The LbsSetupInfo follows on the same stream.
	static void sendCommandSetLbsSetup() { send(socketOutputEvent, CMD_TYPE.CMD_NET_SET_LBS_SETUP); }

	/** The file's name in its field, as the box's list gave it. */
	static void sendFileDownloadInfo(String title) {
		try {
			socketOutputStream.write(Arrays.copyOf(title.getBytes(), FILE_NAME_SIZE));
			socketOutputStream.flush();
		} catch (IOException e) {
			Log.i("org.dallarel.leopardboxnew", "File name not sent: " + e);
		}
	}

	/** A fixed-size field, padding kept. */
	static String readField(DataInputStream input, int size) throws IOException {
		byte[] field = new byte[size];
		input.readFully(field);
		return new String(field);
	}

	/** The text of a field, without its NUL padding. */
	static String textOf(String field) {
		int end = field.indexOf('\0');
		return end < 0 ? field : field.substring(0, end);
	}
}
