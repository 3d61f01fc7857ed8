/*
 * Opens an RFCOMM socket to a chosen device on a worker thread and hands its streams to the
 * caller, reporting progress and failure through the callback. connect reports CONNECTING at once.
 * The worker then connects, stores the socket under this object's lock and reports CONNECTED. stop
 * closes and clears the same socket and posts NONE to the main looper. The stream getters read
 * that field, so they only work between CONNECTED and stop.
 */
package com.welsaza.actreceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Opens the RFCOMM connection to a device's serial port service and reports its state to a
 * {@link BluetoothConnectorCallback}: {@link #STATE_CONNECTING} on the thread that calls
 * connect, {@link #STATE_CONNECTED} from the connecting thread once the streams can be had, and
 * {@link #STATE_NONE} on the main thread once stopped, so a caller that clears its own state
 * right after stop() hears of it afterwards.
 */
public class BluetoothConnector {

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/** The serial port profile. */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothConnectorCallback callback;
	/**
	 * Guarded by this object's lock; it is set only after a connect succeeds and is cleared by
	 * stop.
	 */
	private BluetoothSocket socket;

	public BluetoothConnector(BluetoothConnectorCallback callback) {
		this.callback = callback;
	}

	/**
	 * Reports {@link #STATE_CONNECTING}, then opens the socket off the calling thread.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		callback.stateChanged(STATE_CONNECTING);
		new Thread("BluetoothConnector") {
			@Override
			public void run() {
				// The worker can run while the caller goes on, so everything from here on happens
				// after connect() has returned.
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter != null) {
					// discovery slows a connection down
					adapter.cancelDiscovery();
				}
				BluetoothSocket s = null;
				try {
					s = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					s.connect();
				} catch (IOException e) {
					close(s);
					callback.connectionFailed(e);
					return;
				}
				// Taking the lock means a getter called after CONNECTED sees this socket rather
				// than the old value.
				synchronized (BluetoothConnector.this) {
					socket = s;
				}
				callback.stateChanged(STATE_CONNECTED);
			}
		}.start();
	}

	/**
	 * Closes the socket; {@link #STATE_NONE} follows on the main thread.
	 */
	public synchronized void stop() {
		close(socket);
		socket = null;
		// Posting instead of calling directly means STATE_NONE is heard after stop() has returned,
		// even when stop runs on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.stateChanged(STATE_NONE);
			}
		});
	}

	/**
	 * Only meaningful once STATE_CONNECTED has been reported, because that is when the socket is
	 * set; yields null if the socket cannot give its stream.
	 */
	public synchronized InputStream getInputStream() {
		try {
			return socket.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized OutputStream getOutputStream() {
		try {
			return socket.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Accepts null so that both the failure path and stop can call it without checking first.
	 */
	private static void close(BluetoothSocket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
