/*
 * Turns any message from the receiver into at most three one-time notifications for a Callback.
 * Every CommandListener method except connectionAborted reports that a package arrived; an ID
 * header also marks configuration mode, and sensor data also marks telemetry mode. One boolean
 * flag per notification records what has fired, so each Callback method runs at most once for the
 * life of the instance. On the first message, the package notification always comes before any
 * mode notification, and with a null callback nothing fires.
 */
package com.welsaza.actreceiver;

import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.comm.MultiplexSensor;

/**
 * Listens to all kinds of messages from the receiver, so that the connection can be verified.
 * Calls each {@link Callback} method at most once.
 */
public class ConnectionTester implements CommandListener {
	
	public interface Callback {
		void receivedPackageFromSender();
		void recognizedConfigurationMode();
		void recognizedTelemetryMode();
	}
	
	private final Callback callback;
	/**
	 * Each flag is set just before its callback runs, so a call made from inside that callback
	 * cannot fire it a second time.
	 */
	private boolean firedReceivedPackageFromSender;

	private boolean firedRecognizedTelemetryMode;
	private boolean firedRecognizedConfigurationMode;
	
	public ConnectionTester(Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * A header proves both that a package arrived and that the receiver is in configuration mode.
	 */
	@Override
	public void idHeader(String band, String mod, int masterID, int masterRSSI, int masterBat, int slaveRSSI, String opMode) {
		fireReceivedPackage();
		fireRecognizedConfigurationMode();
	}

	@Override
	public void connectionAborted() {}

	@Override
	public void diversityData(long diversityData)
	{
		fireReceivedPackage();
	}

	@Override
	public void diversityFeedbackData(int slaveID, int errSlave, int errMaster)
	{
		fireReceivedPackage();
	}

	@Override
	public void showReceiverStatus(int masterRSSI, int sensorTH, int masterBat, int divRSSI, int[] servoChannels, int servoActive, int decMode)
	{
		fireReceivedPackage();
	}

	@Override
	public void showScan(int frequency, int startChannel, int channelCount, int[] channelRSSIs)
	{
		fireReceivedPackage();
	}

	@Override
	public void mixParamReply(int servoCh,
			int[] upperLimit, int[] lowerLimit,
			int[] mix1, int[] mix2,
			int[] mix3,
			int[] mix4,
			int upTravelRate, int downTravelRate)
	{
		fireReceivedPackage();
	}

	@Override
	public void acknRXComMixParamRestore(int servoCh)
	{
		fireReceivedPackage();
	}

	@Override
	public void sysParamReply(int frequency, int recMode, int masterTrainerCh, int[] trainerCh, int decMode)
	{
		fireReceivedPackage();
	}

	@Override
	public void rxComSysParamRestoreAckNack(int ackNack)
	{
		fireReceivedPackage();
	}

	@Override
	public void afterFlightParamReply(int setNr, int recNr, int slDiv, int slRx, int[] data)
	{
		fireReceivedPackage();
	}
	

	@Override
	public void showLogDataReply(int sensorNr, int recordNr,
			int[] data)
	{
		fireReceivedPackage();
	}

	@Override
	public void acknReceiverLogRateMask()
	{
		fireReceivedPackage();
	}

	@Override
	public void acknFactoryDefaultSetting()
	{
		fireReceivedPackage();
	}
	

	@Override
	public void showReceiverName(String receiverName)
	{
		fireReceivedPackage();
	}

	@Override
	public void acknReceiverName()
	{
		fireReceivedPackage();
	}

	@Override
	public void acknReceiverThrValues()
	{
		fireReceivedPackage();
	}

	@Override
	public void showReceiverThrValues(int lowVoltageThr, int rf12linkLostErrorThr,
			int rfLinkLowRssiThr, int holdToFsDelay, int fsToOffDelay, int sensorPrioAdr) {
		fireReceivedPackage();
		
	}

	@Override
	public void acknSetReceiverSnsAdr() {
		fireReceivedPackage();
	}

	@Override
	public void showReceiverSnsAdr(int rxBatLevelAdr, int rfLinkErrorCntAdr,
			int rfLinkRssiAdr) {
		fireReceivedPackage();
	}

	
	/**
	 * Sensor data is the only message taken as proof of telemetry mode.
	 */
	@Override
	public void showSensorData(int address, int sensorId, MultiplexSensor.Type type, int value, boolean alarm) {
		fireReceivedPackage();
		fireRecognizedTelemetryMode();
	}
	
	private void fireReceivedPackage()
	{
		// A null callback skips the body entirely, so the flag stays unset and nothing is
		// recorded.
		if(callback != null && !firedReceivedPackageFromSender)
		{
			firedReceivedPackageFromSender = true;
			callback.receivedPackageFromSender();
		}
	}

	private void fireRecognizedTelemetryMode()
	{
		if(callback != null && !firedRecognizedTelemetryMode)
		{
			firedRecognizedTelemetryMode = true;
			callback.recognizedTelemetryMode();
		}
	}
	

	private void fireRecognizedConfigurationMode()
	{
		if(callback != null && !firedRecognizedConfigurationMode)
		{
			firedRecognizedConfigurationMode = true;
			callback.recognizedConfigurationMode();
		}
	}

}
