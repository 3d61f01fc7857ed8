/*
 * Stand-in for the receiver device, which is not rebuilt here. It pairs a Bluetooth device in
 * Robolectric, takes the app's RFCOMM socket (Robolectric hands every caller the same one), reads
 * the app's command frames from it and answers them from state that it keeps and its caller sets.
 */
package com.welsaza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welsaza.actreceiver.comm.MultiplexSensor;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A receiver in configuration mode answers status (224), mix parameter (230, 232) and
 * after-flight (238) requests and sends its ID header now and then; in telemetry mode it sends
 * each sensor's data now and then and answers nothing. Silent, it sends nothing at all.
 */
public final class ReceiverStandIn {

	public enum Mode { CONFIGURATION, TELEMETRY }

	public static final String NAME = "RX stand-in";
	public static final String ADDRESS = "00:11:22:33:44:55";

	private static final int STX = 2, ETX = 3, ESC = 27;
	/** How often unasked telegrams go out. */
	private static final long PERIOD_MS = 250;
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public volatile Mode mode;
	public volatile boolean silent;
	public volatile int rssi = 204;
	public volatile int battery = 153;
	/** The ten servo signals that status replies carry. */
	public final int[] servos = new int[10];

	/** Per servo 1..10 the 22 bytes of a 231 reply after the servo number. */
	private final int[][] mixes = new int[11][];
	/** [set 0..3][record 0..38]: 64 values each. */
	private final int[][][] records = new int[4][39][64];
	/** [record]: the signal-lost diversity and receiver counts. */
	private final int[][] signalLost = new int[39][2];
	/** By sensor number: address, type, value, alarm (0 or 1). */
	private final Map<Integer, int[]> sensors = new TreeMap<Integer, int[]>();
	private final int[] received = new int[256];

	private final BluetoothDevice device;
	private BluetoothSocket socket;
	private Thread thread;
	private volatile boolean running;
	private volatile boolean closeFeeder;

	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean inFrame, escaped;

	/** Pairs the device with the phone's adapter. */
	public ReceiverStandIn(Mode mode) {
		this.mode = mode;
		Arrays.fill(servos, 16589);
		for (int servo = 1; servo <= 10; servo++) {
			mixes[servo] = new int[] { 95, 10, 34, 143,
					1, servo - 1, 100, 100, 0, servo - 1, 100, 100,
					0, servo - 1, 100, 100, 0, servo - 1, 100, 100, 10, 10 };
		}
		// the receiver's own battery and RSSI
		setSensor(48, 0, MultiplexSensor.Type.SPANNUNG, 52, false);
		setSensor(49, 1, MultiplexSensor.Type.LINK_QUERY_INDICATOR, 90, false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
	}

	/** Waits for a connection on a fresh socket. */
	public synchronized void start() throws IOException {
		ShadowBluetoothDevice.reset();
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		final ShadowBluetoothSocket shadow = shadowOf(socket);
		running = true;
		closeFeeder = false;
		thread = new Thread("receiver stand-in") {
			@Override
			public void run() {
				serve(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
			}
		};
		thread.start();
	}

	/** Ends the link quietly: the app reads the end of its stream. */
	public void close() throws InterruptedException {
		closeFeeder = true;
		halt();
	}

	/** Drops the link: the writing thread ends without closing, so the app's next read fails. */
	public void dropLink() throws InterruptedException {
		halt();
	}

	private void halt() throws InterruptedException {
		running = false;
		if (thread != null) {
			thread.join();
		}
	}

	public BluetoothSocket socket() {
		return socket;
	}

	/** How many well-formed frames of this command the app has sent. */
	public synchronized int received(int command) {
		return received[command];
	}

	public synchronized int[] mix(int servo) {
		return mixes[servo].clone();
	}

	public synchronized void setMix(int servo, int[] mix) {
		mixes[servo] = mix.clone();
	}

	public synchronized void setRecord(int set, int record, int slDiv, int slRx, int[] values) {
		records[set][record] = values.clone();
		signalLost[record] = new int[] { slDiv, slRx };
	}

	public synchronized void setSensor(int address, int number, MultiplexSensor.Type type, int value,
			boolean alarm) {
		sensors.put(number, new int[] { address, type.ordinal(), value, alarm ? 1 : 0 });
	}

	private void serve(InputStream fromApp, OutputStream toApp) {
		long next = 0;
		try {
			while (running) {
				// available() first: a read on an empty pipe fails once the app's writing thread
				// has ended, which here only means that nothing came yet
				while (fromApp.available() > 0) {
					take(fromApp.read(), toApp);
				}
				long now = System.currentTimeMillis();
				if (now >= next && socket.isConnected() && !silent) {
					sendUnasked(toApp);
					next = now + PERIOD_MS;
				}
				Thread.sleep(10);
			}
			if (closeFeeder) {
				toApp.close();
			}
		} catch (IOException e) {
			// the app is gone
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private synchronized void sendUnasked(OutputStream out) throws IOException {
		if (mode == Mode.CONFIGURATION) {
			send(out, 31, 24, 15, 0x12, 0x34, rssi, battery, rssi, 0);
		} else {
			for (Map.Entry<Integer, int[]> sensor : sensors.entrySet()) {
				int[] s = sensor.getValue();
				int raw = ((s[2] << 1) | s[3]) & 0xffff;
				send(out, 64, s[0], sensor.getKey() << 4 | s[1], raw & 0xff, raw >> 8);
			}
		}
	}

	/** Collects one byte of a frame: STX starts it, ESC shifts the next byte, ETX ends it. */
	private void take(int b, OutputStream out) throws IOException {
		if (b == STX) {
			frame.reset();
			inFrame = true;
			escaped = false;
		} else if (!inFrame) {
			return;
		} else if (b == ETX) {
			inFrame = false;
			handle(frame.toByteArray(), out);
		} else if (b == ESC) {
			escaped = true;
		} else {
			frame.write(escaped ? b - 0x20 : b);
			escaped = false;
		}
	}

	private synchronized void handle(byte[] f, OutputStream out) throws IOException {
		if (f.length < 2) {
			return;
		}
		int sum = 0;
		for (int i = 0; i < f.length - 1; i++) {
			sum += f[i];
		}
		if ((byte) ~sum != f[f.length - 1]) {
			return;
		}
		int command = f[0] & 0xff;
		int[] data = new int[f.length - 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = f[i + 1] & 0xff;
		}
		received[command]++;
		if (mode != Mode.CONFIGURATION || silent) {
			return;
		}
		switch (command) {
		case 224:
			int[] status = new int[27];
			status[0] = 225;
			status[1] = rssi;
			status[3] = battery;
			status[4] = rssi;
			for (int i = 0; i < 10; i++) {
				status[5 + 2 * i] = servos[i] >> 8;
				status[6 + 2 * i] = servos[i] & 0xff;
			}
			send(out, status);
			break;
		case 230:
			if (data.length == 1 && data[0] >= 1 && data[0] <= 10) {
				send(out, concat(new int[] { 231, data[0] }, mixes[data[0]]));
			}
			break;
		case 232:
			int servo = data.length == 25 && data[2] >= 1 && data[2] <= 10 ? data[2] : 0;
			if (servo > 0) {
				mixes[servo] = Arrays.copyOfRange(data, 3, 25);
			}
			send(out, 233, servo);
			break;
		case 238:
			if (data.length == 2 && data[0] < 4 && data[1] < 39) {
				int[] lost = signalLost[data[1]];
				send(out, concat(new int[] { 239, data[0], data[1], lost[0] >> 8, lost[0] & 0xff,
						lost[1] >> 8, lost[1] & 0xff }, records[data[0]][data[1]]));
			}
			break;
		}
	}

	private static int[] concat(int[] a, int[] b) {
		int[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void send(OutputStream out, int... telegram) throws IOException {
		out.write(frame(telegram));
		out.flush();
	}

	/** Frames a telegram: the command byte as it is, data and checksum escaped below 0x20. */
	public static byte[] frame(int... telegram) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(STX);
		bytes.write(telegram[0]);
		int sum = telegram[0];
		for (int i = 1; i <= telegram.length; i++) {
			int b = i < telegram.length ? telegram[i] & 0xff : ~sum & 0xff;
			sum += b;
			if (b < 0x20) {
				bytes.write(ESC);
				bytes.write(b + 0x20);
			} else {
				bytes.write(b);
			}
		}
		bytes.write(ETX);
		return bytes.toByteArray();
	}
}
