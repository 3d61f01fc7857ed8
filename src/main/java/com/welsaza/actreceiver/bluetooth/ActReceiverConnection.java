package com.welsaza.actreceiver.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welsaza.actreceiver.comm.ActReceiver;
import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.comm.CommandSender;
import com.welsaza.actreceiver.comm.FaultHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class handles the Bluetooth connection to a receiver.
 *
 */
public class ActReceiverConnection implements BluetoothConnectorCallback, FaultHandler {

	/**
	 * Shared with DummyReceiverConnection.instance(), which fills this same field. Whichever
	 * instance() runs first creates the object, and both methods then return it.
	 */
	protected static ActReceiverConnection instance;

	private final BluetoothConnector deviceConn = new BluetoothConnector(this);
	private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice device;
	/** receiver can be null until the connection has been established! */
	protected ActReceiver actReceiver;
	protected ConnectionCallback callback;
	private Thread keepAskingThread;


	/**
	 * Returns the singleton instance of this class.
	 * @return singleton instance
	 */
	public static ActReceiverConnection instance() {
		if (instance == null) {
			instance = new ActReceiverConnection();
		}
		return instance;
	}

	protected ActReceiverConnection() {
		// empty
	}

	/**
	 * Connects to the device with the given MAC address.
	 * @param deviceMAC MAC address of the device to connect to
	 * @param callback the ConnectionCallback- will be informed about the status of the
	 *        connection
	 */
	public void connectTo(String deviceMAC, ConnectionCallback callback) {
		// A call while a device is set is ignored, including the new callback. This also applies
		// while a connect is still pending.
		if (!isConnected()) {
			this.callback = callback;
			device = btAdapter.getRemoteDevice(deviceMAC);
			deviceConn.connect(device);
		}
	}

	/**
	 * Disconnects from the device.
	 */
	public void disconnect() {
		// Each step is guarded so that a throwing callback or stop() still clears device, and
		// isConnected() then turns false.
		if (device != null) {
			try { callback.disconnectedFrom(device.getName()); } catch(Throwable e) {}
			try { deviceConn.stop(); } catch(Throwable e) {}
			device = null;
		}
	}

	/**
	 * Returns <code>true</code> if connected at the moment, <code>false</code> otherwise.
	 * @return the connection state
	 */
	public boolean isConnected() {
		// True from connectTo() onward, so also while connecting. It stays true until
		// disconnect(), STATE_NONE or connectionFailed() clears device.
		return device != null;
	}

	/**
	 * Returns the BluetoothDevice connected to.
	 * @return the BluetoothDevice
	 */
	public BluetoothDevice getConnectedDevice() {
		return device;
	}

	/**
	 * Returns the {@link CommandSender}.
	 * @return the command sender
	 */
	public CommandSender getCommandSender() {
		return actReceiver.getCommandSender();
	}

	/**
	 * Adds a {@link CommandListener}; <code>null</code> is ignored.
	 * @param commandListener the CommandListener to be added
	 */
	public void addCommandListener(CommandListener commandListener) {
		if (commandListener != null) {
			actReceiver.addCommandListener(commandListener);
		}
	}

	/**
	 * Removes a {@link CommandListener}; <code>null</code> is ignored.
	 * @param commandListener the CommandListener to be removed
	 */
	public void removeCommandListener(CommandListener commandListener) {
		if (commandListener != null) {
			actReceiver.removeCommandListener(commandListener);
		}
	}

	@Override
	public void stateChanged(int state) {
		// STATE_CONNECTED builds the receiver on the connector's streams and starts polling.
		// STATE_CONNECTING only reports. STATE_NONE clears the device. Any other value is ignored.
		switch (state) {
			case BluetoothConnector.STATE_CONNECTED:
				InputStream in = deviceConn.getInputStream();
				OutputStream out = deviceConn.getOutputStream();
				actReceiver = new ActReceiver(in, out);
				// Set before connectedTo() runs, so a listener added from that callback already
				// has fault reporting in place.
				actReceiver.setFaultHandler(this);
				this.callback.connectedTo(device.getName());

				// keep asking the status
				keepAskingThread = new Thread() {
					final int DELAY = 2000;

					@Override
					public void run() {
						while (isConnected()) {
							try {
								sleep(DELAY);
								actReceiver.getCommandSender().genRxStatusReply();
							} catch (Exception e) {
							}
						}
					}
				};
				keepAskingThread.start();
				break;

			case BluetoothConnector.STATE_CONNECTING:
				this.callback.connectingTo(device.getName());
				break;

			case BluetoothConnector.STATE_NONE:
				// Guarded so a disconnect() that already reported and cleared device does not
				// report a second time.
				if (isConnected()) {
					this.callback.disconnectedFrom(device.getName());
				}
				device = null;
				break;
		}
	}

	@Override
	public void connectionFailed(Throwable t) {
		if (isConnected()) {
			this.callback.disconnectedFrom(device.getName());
		}
		device = null;
		deviceConn.stop();
	}

	@Override
	public void handleFault(int faultID, Object extraArg) {
		Log.e("FAULT HANDLER", "ERROR: " + extraArg);
	}


	/**
	 * Returns <code>true</code> if Bluetooth is supported on this device, <code>false</code>
	 * otherwise.
	 */
	public static boolean bluetoothSupported()  {
		return (BluetoothAdapter.getDefaultAdapter() != null);
	}

	/**
	 * Returns <code>true</code> if Bluetooth is enabled on this device, <code>false</code>
	 * otherwise.
	 */
	public static boolean bluetoothEnabled()  {
		final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		return (mAdapter != null && mAdapter.isEnabled());
	}

}
