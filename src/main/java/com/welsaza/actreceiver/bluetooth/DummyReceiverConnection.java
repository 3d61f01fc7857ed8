/*
 * Stands in for the Bluetooth connection without any device: connectTo builds an ActReceiver on a
 * fixed 100-byte input stream and an output stream that drops every write, then reports "Dummy
 * Device" as connected at once. Only the connected flag drives isConnected, and the Bluetooth
 * checks always report true. instance() shares the inherited static field, so whichever of the two
 * instance() methods runs first decides the class of the singleton.
 */
package com.welsaza.actreceiver.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welsaza.actreceiver.comm.ActReceiver;
import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.comm.CommandSender;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DummyReceiverConnection extends ActReceiverConnection {

	private boolean connected;
	private InputStream dummyInputStream;
	private OutputStream dummyOutputStream;

	private DummyReceiverConnection() {
		dummyInputStream = new DataInputStream(new ByteArrayInputStream(new byte[100]));
		dummyOutputStream = new DummyOutputStream();
	}

	/**
	 * Hides the parent's static instance(). Both write the same static field, so if
	 * ActReceiverConnection.instance() ran first, this returns that real connection unchanged.
	 */
	public static ActReceiverConnection instance() {
		if (instance == null) {
			instance = new DummyReceiverConnection();
		}
		return instance;
	}

	/**
	 * Unlike the parent, this connects again even when already connected, replacing actReceiver on
	 * each call. No fault handler is set.
	 */
	public void connectTo(String deviceMAC, ConnectionCallback callback) {
		this.callback = callback;
		actReceiver = new ActReceiver(dummyInputStream, dummyOutputStream);
		String deviceName = "Dummy Device";
		this.callback.connectedTo(deviceName);
		connected = true;
	}

	public void disconnect() {
		try {
			// connected is cleared only if the callback returns normally; a throwing or null
			// callback leaves it true.
			callback.disconnectedFrom( "Dummy Device");
			connected = false;
		} catch (Throwable e) {}
	}

	public boolean isConnected() {
		return connected;
	}

	public BluetoothDevice getConnectedDevice() {
		return null;
	}

	public CommandSender getCommandSender() {
		return actReceiver.getCommandSender();
	}

	public void addCommandListener(CommandListener commandListener) {
		if (commandListener != null) {
			actReceiver.addCommandListener(commandListener);
		}
	}

	public void removeCommandListener(CommandListener commandListener) {
		if (commandListener != null) {
			actReceiver.removeCommandListener(commandListener);
		}
	}

	public void stateChanged(int state) {
		// do nothing
	}

	public void connectionFailed(Throwable t) {
		connected = false;
		callback.disconnectedFrom("Dummy Device");
	}

	public void handleFault(int faultID, Object extraArg) {
		Log.e("FAULT HANDLER", "ERROR: " + extraArg);
	}


	/**
	 * Returns <code>true</code> if Bluetooth is supported on this device, <code>false</code>
	 * otherwise.
	 */
	public static boolean bluetoothSupported()  {
		return true;
	}

	/**
	 * Returns <code>true</code> if Bluetooth is enabled on this device, <code>false</code>
	 * otherwise.
	 */
	public static boolean bluetoothEnabled()  {
		return true;
	}

}
