package com.welsaza.actreceiver.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the main class for communication with a receiver.
 *
 */
public final class ActReceiver {

	private final CommandSender sender;
	private final CommandReceiver receiver;

	private void checkInputStream(InputStream in) {
		if (in == null) throw new IllegalArgumentException("InputStream is null!");
	}

	private void checkOutputStream(OutputStream out) {
		if (out == null) throw new IllegalArgumentException("OutputStream is null!");
	}

	/**
	 * Creates a new Receiver connected to the given InputStream and OutputStream.
	 * @param in the InputStream that the device sends data into
	 * @param out the OutputStream where the device receives data from
	 * @throws IllegalArgumentException if either <code>in</code> or <code>out</code> is null
	 */
	public ActReceiver(InputStream in, OutputStream out) {
		// Both checks run before any thread starts, so a null stream fails with
		// IllegalArgumentException and leaves nothing running.
		checkInputStream(in);
		checkOutputStream(out);
		sender = new CommandSenderImpl(out);
		receiver = new CommandReceiver(in);
		// Reading starts from construction on, and this class keeps no reference to the thread.
		new Thread(receiver).start();
	}

	/**
	 * Returns the {@link CommandSender}.
	 * @return the command sender
	 */
	public CommandSender getCommandSender() {
		return sender;
	}

	/**
	 * Adds a {@link CommandListener}.
	 * @param commandListener the CommandListener to be added
	 */
	public void addCommandListener(CommandListener commandListener) {
		receiver.addCommandListener(commandListener);
	}

	/**
	 * Removes a {@link CommandListener}.
	 * @param commandListener the CommandListener to be removed
	 */
	public void removeCommandListener(CommandListener commandListener) {
		receiver.removeCommandListener(commandListener);
	}

	/**
	 * Sets the FaultHandler to be used.
	 */
	public void setFaultHandler(FaultHandler faultHandler) {
		receiver.setFaultHandler(faultHandler);
	}

	/**
	 * Returns the voltage value of the given byte value.
	 * @param byteValue voltage value as byte from stream received from the device
	 * @return voltage as <code>double</code>
	 */
	public static double voltageOf(int byteValue) {
		// Maps 0..255 linearly onto 3.0..6.0: 0 gives 3.0, 128 gives about 4.506, 255 gives 6.0.
		// Inputs are not range checked.
		double voltage = (((double)byteValue) * 3) / 255 + 3;
		return voltage;
	}

	/**
	 * Returns the RSSI value of the given byte value.
	 * @param byteValue RSSI value as byte from stream received from the device
	 * @return RSSI as <code>int</code>
	 */
	public static int rssiOf(int byteValue) {
		// Integer division truncates: 255 gives 100, 128 gives 50, 2 gives 0. Inputs are not range
		// checked.
		int rssi = (byteValue * 100)/255;
		return rssi;
	}

}
