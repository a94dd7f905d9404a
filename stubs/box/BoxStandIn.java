// A plain stand-in for the box, the in-car video recorder that the app talks to; it is a device
// and is not rebuilt here. It serves a folder over the box's two TCP ports: the .avi recordings
// (with their _R.avi and .jpg companions) to the list and download requests, and the .jpg
// pictures in turn as live frames. A line typed on its input sends a shock event with that event
// data; "lbs date#time#lat#long#speed" sends a location report.
// Start: java stubs/box/BoxStandIn.java FOLDER [ADDRESS]   (ADDRESS defaults to 127.0.0.1)
package box;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BoxStandIn {
	static final int LIVE_START = 0x04, LIVE_STOP = 0x05, FILE_LIST_REQUEST = 0x06, DOWNLOAD_START = 0x07,
			EVENT_TRIGGERED = 0x0A, EVENT_START = 0x0B, EVENT_STOP = 0x0C, EVENT_ALIVE = 0x0D,
			SET_LBS_SETUP = 0x19, LBS_DATA_SEND = 0x1C;
	static final int COMMAND_PORT = 8760, EVENT_PORT = 8761;
	static final int NAME_SIZE = 64, EVENT_DATA_SIZE = 128, PHONE_NUMBER_SIZE = 20, PACKET_SIZE = 8192;
	static final int FRAME_MILLIS = 300, ALIVE_MILLIS = 10000;

	final File folder;
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final List<java.io.Closeable> open = Collections.synchronizedList(new ArrayList<java.io.Closeable>());
	private DataOutputStream eventOutput;
	public volatile boolean live = false;

	public BoxStandIn(File folder, String address) throws IOException {
		this.folder = folder;
		InetAddress at = InetAddress.getByName(address);
		final ServerSocket commands = new ServerSocket(COMMAND_PORT, 5, at);
		final ServerSocket events = new ServerSocket(EVENT_PORT, 5, at);
		open.add(commands);
		open.add(events);
		accept(commands, false);
		accept(events, true);
		start(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread.sleep(ALIVE_MILLIS);
						sendAlive();
					}
				} catch (InterruptedException e) {
				}
			}
		});
	}

	public static void main(String[] args) throws IOException {
		BoxStandIn box = new BoxStandIn(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
		box.say("serving " + box.folder + " on ports " + COMMAND_PORT + " and " + EVENT_PORT);
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = typed.readLine()) != null; ) {
			box.type(line.trim());
		}
	}

	public void close() throws IOException {
		for (java.io.Closeable each : open.toArray(new java.io.Closeable[0])) each.close();
	}

	void say(String what) {
		heard.add(what);
		System.out.println("box: " + what);
	}

	private static void start(Runnable work) {
		Thread thread = new Thread(work, "BoxStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	private void accept(final ServerSocket server, final boolean events) {
		start(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket phone = server.accept();
						open.add(phone);
						start(new Runnable() {
							public void run() {
								try {
									DataInputStream input = new DataInputStream(phone.getInputStream());
									DataOutputStream output = new DataOutputStream(phone.getOutputStream());
									if (events) serveEvents(input, output);
									else serveCommands(input, output);
								} catch (IOException e) {
									say((events ? "event" : "command") + " connection closed");
								}
							}
						});
					}
				} catch (IOException e) {
				}
			}
		});
	}

	private void serveCommands(DataInputStream input, DataOutputStream output) throws IOException {
		while (true) {
			int cmd = input.readInt();
			if (cmd == FILE_LIST_REQUEST) {
				say("list request");
				sendList(output);
			} else if (cmd == DOWNLOAD_START) {
				String name = text(readBytes(input, NAME_SIZE));
				say("download " + name);
				sendFile(output, name);
			} else if (cmd == LIVE_START) {
				sendLive(input, output);
			} else {
				say("command " + cmd);
			}
			output.flush();
		}
	}

	private File[] files(final String ending) {
		File[] found = folder.listFiles((dir, name) -> name.endsWith(ending) && !name.endsWith("_R.avi"));
		Arrays.sort(found);
		return found;
	}

	private byte[] companion(File recording) throws IOException {
		File picture = new File(folder, recording.getName().replace(".avi", ".jpg"));
		return picture.isFile() ? Files.readAllBytes(picture.toPath()) : new byte[0];
	}

	private void sendList(DataOutputStream output) throws IOException {
		File[] recordings = files(".avi");
		output.writeInt(recordings.length);
		for (File recording : recordings) {
			output.write(field(recording.getName(), NAME_SIZE));
			output.write(field(folder.getName(), NAME_SIZE));
			output.writeInt(0);
			output.writeInt((int) recording.length());
			byte[] thumbnail = companion(recording);
			output.writeInt(thumbnail.length);
			output.write(thumbnail);
		}
	}

	// Headers of six ints, then the thumbnail (front files, first header) and the packet.
	private void sendFile(DataOutputStream output, String name) throws IOException {
		File recording = new File(folder, name);
		byte[] data = recording.isFile() ? Files.readAllBytes(recording.toPath()) : new byte[0];
		byte[] thumbnail = name.endsWith("_R.avi") || data.length == 0 ? new byte[0] : companion(recording);
		int offset = 0;
		while (true) {
			int packet = Math.min(PACKET_SIZE, data.length - offset);
			output.writeInt(data.length);
			output.writeInt(data.length - offset);
			output.writeInt(packet);
			output.writeInt(data.length == 0 ? 100 : (int) ((offset + packet) * 100L / data.length));
			output.writeInt(thumbnail.length > 0 ? 1 : 0);
			output.writeInt(thumbnail.length);
			output.write(thumbnail);
			output.write(data, offset, packet);
			thumbnail = new byte[0];
			if (packet == 0) break;
			offset += packet;
		}
	}

	private void sendLive(DataInputStream input, DataOutputStream output) throws IOException {
		say("live start");
		live = true;
		try {
			for (int frame = 0; input.available() < 4 || input.readInt() != LIVE_STOP; frame++) {
				File[] pictures = files(".jpg");
				if (pictures.length > 0) {
					byte[] picture = Files.readAllBytes(pictures[frame % pictures.length].toPath());
					output.writeInt(16 + picture.length);
					output.writeInt(0);
					output.writeInt(0);
					output.writeInt(0);
					output.write(picture);
					output.flush();
				}
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (InterruptedException e) {
		} finally {
			live = false;
			say("live stop");
		}
	}

	private void serveEvents(DataInputStream input, DataOutputStream output) throws IOException {
		synchronized (this) {
			eventOutput = output;
		}
		while (true) {
			int cmd = input.readInt();
			if (cmd == EVENT_START) {
				say("event start");
			} else if (cmd == EVENT_STOP) {
				say("event stop");
			} else if (cmd == SET_LBS_SETUP) {
				int enable = input.readInt();
				say("lbs setup enable " + enable + " phone " + text(readBytes(input, PHONE_NUMBER_SIZE)));
			} else {
				say("event command " + cmd);
			}
		}
	}

	public synchronized void sendAlive() {
		if (eventOutput == null) return;
		try {
			eventOutput.writeInt(EVENT_ALIVE);
			eventOutput.flush();
		} catch (IOException e) {
			eventOutput = null;
		}
	}

	/** A typed line: "lbs date#time#lat#long#speed" sends a location report, others a shock event. */
	public synchronized void type(String line) throws IOException {
		if (line.isEmpty()) return;
		if (eventOutput == null) {
			say("no phone on the event port");
			return;
		}
		File[] pictures = files(".jpg");
		Arrays.sort(pictures, Comparator.comparingLong(File::lastModified));
		byte[] picture = pictures.length > 0 ? Files.readAllBytes(pictures[pictures.length - 1].toPath()) : new byte[0];
		if (line.startsWith("lbs ")) {
			String[] report = Arrays.copyOf(line.substring(4).split("#"), 5);
			eventOutput.writeInt(LBS_DATA_SEND);
			eventOutput.writeInt(picture.length > 0 ? 1 : 0);
			eventOutput.writeInt(picture.length);
			eventOutput.writeInt(1);
			for (int i = 0; i < 4; i++) eventOutput.writeInt(0);
			int[] sizes = {10, 10, 20, 20, 20};
			for (int i = 0; i < 5; i++) eventOutput.write(field(report[i] == null ? "" : report[i], sizes[i]));
			say("lbs report " + line.substring(4));
		} else {
			eventOutput.writeInt(EVENT_TRIGGERED);
			eventOutput.writeInt(picture.length > 0 ? 1 : 0);
			eventOutput.writeInt(picture.length);
			eventOutput.write(field(line, EVENT_DATA_SIZE));
			say("shock event " + line);
		}
		eventOutput.write(picture);
		eventOutput.flush();
	}

	private static byte[] readBytes(DataInputStream input, int size) throws IOException {
		byte[] bytes = new byte[size];
		input.readFully(bytes);
		return bytes;
	}

	private static byte[] field(String text, int size) {
		return Arrays.copyOf(text.getBytes(), size);
	}

	private static String text(byte[] field) {
		String all = new String(field);
		return all.indexOf('\0') < 0 ? all : all.substring(0, all.indexOf('\0'));
	}
}
