package com.welsaza.actreceiver.comm;

/**
 * Interface that has to be implemented if one wants to listen
 * for parsed commands from the receiver.
 * <p/>
 * Data received from the receiver is parsed by {@link CommandReceiver},
 * which notifies all registered classes implementing this interface.
 * 
 */
public interface CommandListener extends Constants {

	/** Minimal value of a servo signal */
	static final int SERVO_MIN_SIGNAL = 11102;
	/** Max value of a servo signal */
	static final int SERVO_MAX_SIGNAL = 22076;

	/**
	 * Every method must be implemented. CommandAdapter supplies empty versions, so that a listener
	 * can override only the ones it needs.
	 */
	void diversityData(long diversityData);

	void diversityFeedbackData(int slaveID, int errSlave, int errMaster);

	void mixParamReply(int servoCh, int[] upperLimit, int[] lowerLimit,
			int[] mix1, int[] mix2, int[] mix3, int[] mix4,
			int upTravelRate, int downTravelRate);

	void idHeader(String band, String mod, int masterID,
			int masterRSSI, int masterBat,
			int slaveRSSI, String opMode);

	void rxComSysParamRestoreAckNack(int ackNack);

	void showReceiverStatus(int masterRSSI, int sensorTH,
			int masterBat, int divRSSI, int[] servoChannels,
			int servoActive, int decMode);

	void showScan(int frequency, int startChannel, int channelCount, int channelRSSIs[]);

	void sysParamReply(int frequency, int recMode,
			int masterTrainerCh, int[] trainerCh, int decMode);

	void showLogDataReply(int sensorNr, int recordNr, int[] data);

	void acknRXComMixParamRestore(int servoCh);

	void afterFlightParamReply(int setNr, int recNr, int slDiv, int slRx, int[] data);

	void acknReceiverLogRateMask();

	void acknFactoryDefaultSetting();

	void showReceiverName(String receiverName);

	void acknReceiverName();

	void acknReceiverThrValues();

	void showReceiverThrValues(int lowVoltageThr,
			int rf12linkLostErrorThr, int rfLinkLowRssiThr, int holdToFsDelay,
			int fsToOffDelay, int sensorPrioAdr);

	void acknSetReceiverSnsAdr();

	void showReceiverSnsAdr(int rxBatLevelAdr, int rfLinkErrorCntAdr, int rfLinkRssiAdr);

    void showSensorData(int address, int sensorId, MultiplexSensor.Type type, int value, boolean alarm);

	void connectionAborted();

}
