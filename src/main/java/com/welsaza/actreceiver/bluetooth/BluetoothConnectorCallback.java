package com.welsaza.actreceiver.bluetooth;

/**
 * A callback interface that needs to be implemented by classes that
 * wish to know about the state of a {@link BluetoothConnector}.
 *
 */
public interface BluetoothConnectorCallback {

	/**
	 * Called if the {@link BluetoothConnector} changes its state.
	 * @param newState the new state of the {@link BluetoothConnector}
	 * 
	 * @see {@link BluetoothConnector}
	 */
	public void stateChanged(int newState);
	
	/**
	 * Called if the connection could not be established.
	 * @param t the cause of the failure
	 */
	public void connectionFailed(Throwable t);

}
