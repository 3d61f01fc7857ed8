package com.welsaza.actreceiver.comm;

/**
 * No-Operation class implementing the {@link CommandListener} interface.
 * <p/>
 * This is very useful for using only a single or 2 methods
 * of the many that a {@link CommandListener} has to offer.
 * In contrast, one then does <b>not</b> need to implement the whole
 * {@link CommandListener} interface but could get around
 * with implementing only the needed method(s).
 * <p/>
 * The methods of this class are empty. The very basic
 * implementation is this:
 * 
 * <pre>
 * actReceiver.addCommandListener(new CommandAdapter() {
 *      public void showReceiverName(String receiverName) {
 *          // Put your implementation here
 *      }
 * });
 * </pre> 
 * 
 */
public abstract class CommandAdapter implements CommandListener {

	/**
	 * Every method here does nothing, so a subclass only sees the calls it overrides. The class
	 * has no abstract method and is abstract only so that it must be subclassed, as in the example
	 * above.
	 */
	public void acknRXComMixParamRestore(int servoCh) {
		// empty
	}

	/**
	 * Several parameter names in this class differ from those in CommandListener. Arguments arrive
	 * in the interface's order, so match them by position, not by name.
	 */
	public void afterFlightParamReply(int setNr, int RecNr, int slDiv, int slRx, int[] data) {
		// empty
	}

	public void diversityData(long rssiData) {
		// empty
	}

	public void diversityFeedbackData(int divRSSI, int channelFascST, int channelFascTS) {
		// empty
	}

	public void mixParamReply(int mixerIndex, int[] masterValues, int[] slaveValues,
			int[] offsetValues, int[] curveValues, int[] slaveCurveValues,
			int[] dlAttenuator, int device, int unknown) {
		// empty
	}

	/**
	 * Parameter names here do not match CommandListener.idHeader; the seven values arrive in the
	 * interface's order.
	 */
	public void idHeader(String bind, String receiver, int deviceReceiver,
			int rssi, int batteryReceiver, int rssiSlave, String identString) {
		// empty
	}

	public void rxComSysParamRestoreAckNack(int ackNack) {
		// empty
	}

	public void showReceiverStatus(int batteryTransmitter,
			int rfLinkErrorsFrameLost, int batteryReceiver, int divRSSI,
			int[] channelList, int packetRate, int fecDetected) {
		// empty
	}

	public void showScan(int currFreq, int incrFreq, int frames, int[] rssiList) {
		// empty
	}

	public void sysParamReply(int currFreq, int frames, int adresses,
			int[] packets, int identByte) {
		// empty
	}

	public void showLogDataReply(int frames, int time, int values[]) {
		// empty
	}

	public void acknReceiverLogRateMask() {
		// empty
	}

	public void acknFactoryDefaultSetting() {
		// empty
	}

	public void showReceiverName(String lastBindTime) {
		// empty
	}

	public void acknReceiverName() {
		// empty
	}

	public void acknReceiverThrValues() {
		// empty
	}

	public void showReceiverThrValues(int threshold1, int threshold2,
			int frames, int seconds, int time2, int sensorAdr1) {
		// empty
	}

	public void acknSetReceiverSnsAdr() {
		// empty
	}

	public void showReceiverSnsAdr(int sensAdr1, int sensAdr2, int sensAdr3) {
		// empty
	}

	/**
	 * The names and the order of the int parameters differ from CommandListener.showSensorData.
	 * Only position links them.
	 */
	public void showSensorData(int retrievingSensorAdr, int sensorReply, MultiplexSensor.Type type, int sensorValue, boolean precision) {
	   // empty
	}

	/**
	 * Empty as well, so a listener that does not override this ignores connectionAborted.
	 */
	public void connectionAborted() {
		// empty
	}

}
