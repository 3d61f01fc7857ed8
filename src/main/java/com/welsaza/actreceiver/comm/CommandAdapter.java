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

	public void afterFlightParamReply(int setNr, int recNr, int slDiv, int slRx, int[] data) {
		// empty
	}

	public void diversityData(long diversityData) {
		// empty
	}

	public void diversityFeedbackData(int slaveID, int errSlave, int errMaster) {
		// empty
	}

	public void mixParamReply(int servoCh, int[] upperLimit, int[] lowerLimit,
			int[] mix1, int[] mix2, int[] mix3, int[] mix4,
			int upTravelRate, int downTravelRate) {
		// empty
	}

	public void idHeader(String band, String mod, int masterID,
			int masterRSSI, int masterBat, int slaveRSSI, String opMode) {
		// empty
	}

	public void rxComSysParamRestoreAckNack(int ackNack) {
		// empty
	}

	public void showReceiverStatus(int masterRSSI,
			int sensorTH, int masterBat, int divRSSI,
			int[] servoChannels, int servoActive, int decMode) {
		// empty
	}

	public void showScan(int frequency, int startChannel, int channelCount, int[] channelRSSIs) {
		// empty
	}

	public void sysParamReply(int frequency, int recMode, int masterTrainerCh,
			int[] trainerCh, int decMode) {
		// empty
	}

	public void showLogDataReply(int sensorNr, int recordNr, int data[]) {
		// empty
	}

	public void acknReceiverLogRateMask() {
		// empty
	}

	public void acknFactoryDefaultSetting() {
		// empty
	}

	public void showReceiverName(String receiverName) {
		// empty
	}

	public void acknReceiverName() {
		// empty
	}

	public void acknReceiverThrValues() {
		// empty
	}

	public void showReceiverThrValues(int lowVoltageThr, int rf12linkLostErrorThr,
			int rfLinkLowRssiThr, int holdToFsDelay, int fsToOffDelay, int sensorPrioAdr) {
		// empty
	}

	public void acknSetReceiverSnsAdr() {
		// empty
	}

	public void showReceiverSnsAdr(int rxBatLevelAdr, int rfLinkErrorCntAdr, int rfLinkRssiAdr) {
		// empty
	}

	public void showSensorData(int address, int sensorId, MultiplexSensor.Type type, int value, boolean alarm) {
	   // empty
	}

	/**
	 * Empty as well, so a listener that does not override this ignores connectionAborted.
	 */
	public void connectionAborted() {
		// empty
	}

}
