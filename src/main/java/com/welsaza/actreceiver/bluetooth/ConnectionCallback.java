package com.welsaza.actreceiver.bluetooth;

/**
 * A callback interface that needs to be implemented by classes that
 * wish to know about the state of a connection to a device.
 *
 */
public interface ConnectionCallback {

	/**
	 * Called when a connection attempt to a device has been started.
	 * @param deviceName name of the device we try to connect to
	 */
	public void connectingTo(String deviceName);
	
	/**
	 * Called when a connection was succesfully established.
	 * @param deviceName name of the connected device
	 */
	public void connectedTo(String deviceName);
	
	/**
	 * Called when a previously established connection to a device was terminated
	 * @param deviceName name of the disconnected device
	 */
	public void disconnectedFrom(String deviceName);

}
