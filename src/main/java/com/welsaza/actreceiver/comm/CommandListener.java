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
	void diversityData(long rssiData);

	void diversityFeedbackData(int divRSSI, int channelFascST, int channelFascTS);

	void mixParamReply(int currFunktion, int[] masterValues, int[] slaveValues,
			int[] offsetValues, int[] curveValues, int[] slaveCurveValues,
			int[] dlAttenuator, int module, int moduleType);

	/**
	 * CommandAdapter names these parameters differently. When overriding through it, only the
	 * position of each argument links the two.
	 */
	void idHeader(String typeTx, String currFuncNoTx, int modelNumberTx,
			int masterRFRSSI, int txHFternVoltage,
			int sensorCount, String functionId);

	void rxComSysParamRestoreAckNack(int ackNack);

	void showReceiverStatus(int txBattery, int rescuePower,
			int receiverBattery, int receiverQuality, int[] masterRXRSSI,
			int masterZeitslot, int readCrashCount);

	void showScan(int made, int allProxy, int liveProxy, int channelRSSI[]);

	void sysParamReply(int rxFrequency, int allCrashTotal,
			int rxData, int[] allCrash, int seconds);

	void showLogDataReply(int curAdr, int blockSize, int[] data);

	void acknRXComMixParamRestore(int ackNack);

	void afterFlightParamReply(int fc , int rf, int mixerIndex, int lfEin, int[] data);

	void acknReceiverLogRateMask();

	void acknFactoryDefaultSetting();

	void showReceiverName(String receiverName);

	void acknReceiverName();

	void acknReceiverThrValues();

	void showReceiverThrValues(int softwareShutdownVoltage,
			int overtravelTime, int lowVoltageLimit, int signalDropLimit,
			int signalValid, int reserved);

	void acknSetReceiverSnsAdr();

	void showReceiverSnsAdr(int vx, int rx, int multiplex);

    /**
     * CommandAdapter names and orders its first two ints differently; override by position, not by
     * name.
     */
    void showSensorData(int reply, int oid, MultiplexSensor.Type sensorValueClass, int sensorValue, boolean unit);

	void connectionAborted();

}
