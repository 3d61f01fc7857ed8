package com.welsaza.actreceiver.comm;

import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Ausgelagerte Klasse fuer das Empfangen von Kommandos.
 *
 */
final class CommandReceiver implements Runnable, R22G_ACT_SNSLACT, Constants {

	/**
	 * Optional; every fault report checks it for null first, so without a handler faults are
	 * dropped silently.
	 */
	private FaultHandler faultHandler;
	
	/**
	 * Listeners are notified in the order they were added; adding the same listener twice has no
	 * effect. A listener may be added or removed while a telegram is handed on, even by a
	 * listener, and that telegram still reaches every listener that was there when it came.
	 */
	private final Set<CommandListener> listeners = new CopyOnWriteArraySet<CommandListener>();
	private final ArrayIterator it = new ArrayIterator();
	
	private final InputStream in;

	/**
	 * Indexed by the sensor type nibble in fireShowSensorData, so the declaration order of
	 * MultiplexSensor.Type is part of the decoding.
	 */
	private final MultiplexSensor.Type[] types = MultiplexSensor.Type.values();

	
	CommandReceiver( final InputStream serialPortInputStream) {
		this.in = serialPortInputStream;
	}

	void addCommandListener(final CommandListener commandListener) {
		this.listeners.add(commandListener);
	}
	
	void removeCommandListener(final CommandListener commandListener) {
		this.listeners.remove(commandListener);
	}
	
	public void setFaultHandler( final FaultHandler faultHandler) {
		this.faultHandler = faultHandler;
	}
	
	/**
	 * Reads telegrams until end of stream. STX (2) restarts the buffer, ETX (3) checks and
	 * dispatches it, and ESC (27) marks the next byte as shifted by 0x20. End of stream returns
	 * quietly; only a thrown exception leads to the fault report and connectionAborted.
	 */
	@Override
	public void run() {
		
		// Telegrammpuffer mit 256 Eintraegen
		int[] buffer = new int[256];
		int idx = 0;
		
		int cc;
		boolean isQuotation;
		
		try  {
			
			while ( (cc = in.read()) > -1) {
				
				// A new STX discards any partial telegram; ETX itself does not reset idx.
				if( cc == STX) {
					
					// STX: start empfang, zuruecksetzen
					idx = 0;

				} else if( cc == ETX) {
					
					// ETX: auswerten
					// An empty telegram is dropped, and so is one whose checksum fails, which is
					// reported.
					if( idx == 0 || !checkContent(buffer, idx)) {
						continue;
					}
					
					it.setArray( buffer);
					// Exceptions from parsing or from listeners are only printed, so the read loop
					// keeps running.
					try {
						delegateAnswer( idx);
					} catch( Throwable t) {
						t.printStackTrace();
					}
					
				} else {
					
					isQuotation = false;
					// ESC: das naechste Zeichen ist um 0x20 verschoben
					if( cc == ESC) {
						isQuotation = true;
					}
					
					if( isQuotation) {
						// Undoes the sender's escaping, so 0x23 after ESC yields 0x03. The
						// unescaped value is stored, and that is what the checksum covers.
						cc = (in.read() - ADDITION);
					}
					
					buffer[idx++] = cc;
				}
			}
			
		} catch( Throwable e) {

			// Any exception that escapes the loop ends the thread here.
			if( faultHandler != null) {
				faultHandler.handleFault( FaultHandler.RECEIVER_TERMINATED_UNEXCPECTEDLY, e);
			}
			fireConnectionAborted();
		}
	}


	/*
	 * Pruefen des eingelesenen Telegramms
	 */
	private boolean checkContent(final int[] buffer, final int length) {

		// The last entry before ETX is the checksum, so length is at least 1 here.
		final byte fletcher = (byte)buffer[length-1];

		// This sums the command byte and the data, truncated to a signed byte as in
		// CommandSenderImpl. Example: for command 224 with no data the sum is -32, the checksum
		// sent is 31 (escaped as 27, 0x3F), and ~31 == -32.
		int sum = 0;
		for( int i=0; i<length-1; i++) {
			sum += buffer[i];
		}
		sum = (byte)sum;

		boolean checksumOk;
		if( sum == ~fletcher) {
			checksumOk = true;
		} else {
			checksumOk = false;
		}
		
		if( !checksumOk) {
			
			if( faultHandler != null) {
				// Reports the command byte, which is the first entry of the telegram.
				faultHandler.handleFault( FaultHandler.RECEIVED_CORRUPT_PACKAGE, buffer[0]);
			}

		}
		return checksumOk;
	}

	/**
	 * Dispatches on the first byte; each fire method then reads the remaining fields in telegram
	 * order. With no listeners nothing is parsed, and unknown codes are not reported either.
	 */
	private void delegateAnswer( final int length) {

		if( this.listeners == null || this.listeners.size() <= 0) {
			return;
		}

		
		int cmd;
		cmd = it.next();


		switch( cmd) {

		case CMD_SHOW_RECEIVER_STATUS:
			fireShowReceiverStatus();
			break;

		case CMD_SHOW_SCAN:
			fireShowScan();
			break;

		case CMD_MIX_PARAM_REPLY:
			fireMixParamReply();
			break;

		case CMD_SYS_PARAM_REPLY:
			fireSysParamReply();
			break;

		case CMD_AFTER_FLIGHT_PARAM_REPLY:
			boolean withLogData;
			// This code answers both after-flight and log data requests, which are both sent as
			// CMD_RX_COM_AFTER_FLIGHT_REQ, and only the length tells them apart. An after-flight
			// reply has 1 + 70 + 1 = 72 entries and a log data reply has 1 + 198 + 1 = 200.
			if( length > 100) {
				withLogData = true;
			} else {
				withLogData = false;
			}

			if( withLogData) {
				fireLogDataReply();
			} else {
				fireAfterFlightReply();
			}
			break;

		case CMD_ACKN_RECEIVER_LOG_RATE_MASK:
			fireAcknReceiverLogRateMask();
			break;

		case CMD_ACKN_FACTORY_DEFAULTS:
			fireAcknFactoryDefaults();
			break;

		case CMD_SHOW_RECEIVER_NAME:
			fireShowReceiverName();
			break;

		case CMD_ACKN_RECEIVER_NAME:
			fireAcknReceiverName();
			break;

			// thr
		case CMD_ACKN_RECEIVER_THR_VALUES:
			fireAcknReceiverThrValues();
			break;

		case CMD_SHOW_RECEIVER_THR_VALUES:
			fireShowReceiverThrValues();
			break;

			// sns adr
		case CMD_ACKN_SET_RECEIVER_SNS_ADR:
			fireAcknSetReceiverSnsAdr();
			break;

		case CMD_SHOW_RECEIVER_SNS_ADR:
			fireShowReceiverSnsAdr();
			break;

			// restores
		case CMD_ACKN_RX_COM_MIX_PARAM_RESTORE:
			fireAcknComParamRestore();
			break;

		case CMD_RX_COM_SYS_PARAM_RESTORE_ACK_NACK:
			fireSysParamRestoreAckNack();
			break;


		case CMD_ID_HEADER:
			fireIDHeader();
			break;
		case CMD_DIVERSITY_FEEDBACK_DATA:
			fireDiversityFeedbackData();
			break;

		case CMD_DIVERSITY_DATA:
			fireDiversityData();
			break;

		case CMD_SHOW_SENSOR_DATA:
			fireShowSensorData();
			break;

		// Unknown codes go to the fault handler; the rest of the telegram is ignored.
		default:
			if( faultHandler != null) {
				faultHandler.handleFault( FaultHandler.RECEIVED_UNKNOWN_COMMAND, cmd);
			}
		}
	}

	/**
	 * Eight data bytes. Known band, modulation and mode codes become the same texts as the *_STR
	 * constants, and any other value is passed on as its decimal string.
	 */
	private void fireIDHeader() {
		// byte 1
		int band = it.next();

		// byte 2
		int mod = it.next();

		// byte 3 und 4
		final int masterID = BitOps.to16Bit( it.next(), it.next());

		// byte 5

		final int masterRSSI = it.next();

		// byte 6
		final int masterBat = it.next();

		// byte 7
		final int slaveRSSI = it.next();

		// byte 8
		int opmode = it.next();

		String bandStr = "";
		if( band == BAND_2G4) {
			bandStr = BAND_2G4_STR;
		} else {
			bandStr = String.valueOf( band);
		}

		String modStr = "";
		if( mod == MODULATION_SDR15K) {
			modStr = MODULATION_SDR15K_STR;
		} else {
			modStr = String.valueOf( mod);
		}

		String opModeStr = "";
		if( opmode == OPMODE_2RX_DIV) {
			opModeStr = OPMODE_2RX_DIV_STRING;
		} else if( opmode == OPMODE_2RX_TRAINER) {
			opModeStr = OPMODE_2RX_TRAINER_STR;
		} else {
			opModeStr = String.valueOf( opmode);
		}

		// informieren
		for( final CommandListener l : listeners) {
			l.idHeader(
					bandStr,
					modStr,
					masterID,
					masterRSSI,
					masterBat,
					slaveRSSI,
					opModeStr);
		}
	}

	/**
	 * Empfangene diversity data
	 */
	private void fireDiversityData() {

		// byte 1 und 2
		final int rStart = BitOps.to16Bit( it.next(), it.next());

		// byte 3 und 4
		final int rStop = BitOps.to16Bit( it.next(), it.next());

		// byte 5 und 6
		final int rIdx = BitOps.to16Bit( it.next(), it.next());

		// byte 7 und 8
		final int rInterval = BitOps.to16Bit( it.next(), it.next());

		// 64bit werte zusammenfuegen
		final int start = BitOps.to32Bit( rStart, rStop);
		// The four 16-bit words are combined pairwise into two 32-bit values and then into a
		// single 64-bit value.
		final int stop = BitOps.to32Bit( rIdx, rInterval);

		long res = BitOps.to64Bit( start, stop);

		for( final CommandListener l : listeners) {
			l.diversityData( res);
		}

	}

	private void fireDiversityFeedbackData() {

		// byte 1 und 2
		final int slaveID = BitOps.to16Bit( it.next(), it.next());

		// byte 3, 4, 5
		final int errSlave = BitOps.to24Bit( it.next(), it.next(), it.next());

		// byte 6, 7, 8
		final int errMaster = BitOps.to24Bit( it.next(), it.next(), it.next());


		for( final CommandListener l : listeners) {
			l.diversityFeedbackData(
					slaveID,
					errSlave,
					errMaster);
		}
	}

	private void fireConnectionAborted() {
		for( final CommandListener l : listeners ) {
			l.connectionAborted();
		}
	}


	private void fireShowSensorData() {

		// byte 0
		final int receiverAdr = it.next();
		// byte 1
		final int sensorID1 = it.next();
		// byte 2
		final int sensorID2 = it.next();
		// byte 3
		final int sensorInfo = it.next();

		// nibbles[0] gives the sensor number and nibbles[1] the index into types.
		final int[] nibbles = BitOps.extractNibbles( sensorID1);
		final int sensorNr = nibbles[0];
		final int sensorExt = nibbles[1];

		final MultiplexSensor.Type type = types[sensorExt];

		final boolean alarm = BitOps.getBit( sensorID2, 0);

		int data = BitOps.to16Bit( sensorInfo, sensorID2);

		if( alarm) {
			data--;
		}

		// Vorzeichen erweitern
		if( (data & 0x8000) != 0) {
			data |= 0xffff8000;
		}

		// The compound assignment casts back to int and truncates toward zero, so 5 becomes 2 and
		// -3 becomes -1.
		data *= 0.5f;

		for( final CommandListener l : this.listeners) {
			l.showSensorData(
					receiverAdr,
					sensorNr,
					type,
					data,
					alarm);
		}

	}

	/**
	 * The payload is 26 bytes: four single bytes, ten 16-bit servo values, then servo-active and
	 * decoder mode.
	 */
	private void fireShowReceiverStatus() {

		// RSSI 1 - Byte 0
		final int rssi = it.next();
		// Sensorth - Byte 1
		final int sensorTH = it.next();
		// Bat - Byte 2
		final int bat = it.next();
		// RSSI D - Byte 3
		final int diversity = it.next();
		// 10 servo Werte a 2bytes - 20
		final int[] servoValues = new int[10];
		for( int i=0; i<servoValues.length; i++) {
			servoValues[i] = BitOps.to16Bit( it.next(), it.next());
		}
		// SERVO AKTIV
		final int servoActiv = it.next();
		// status rx
		final int decMode = it.next();



		for( final CommandListener l : listeners) {
			l.showReceiverStatus(
					rssi,
					sensorTH,
					bat,
					diversity,
					servoValues,
					servoActiv,
					decMode);
		}
	}

	private void fireShowScan() {

		// byte 1
		final int mode = it.next();
		// byte 2
		final int start = it.next();
		// byte 3
		final int channelCount = it.next();

		// The third byte is the count of RSSI bytes that follow; both the array length and the
		// number of bytes read come from it.
		final int[] rssi = new int[channelCount];
		for( int i=0; i<channelCount; i++) {
			rssi[i] = it.next();
		}

		for( final CommandListener l : listeners) {
			l.showScan(
					mode,
					start,
					channelCount,
					rssi);
		}
	}

	/**
	 * The payload is 23 bytes: code, two 2-byte limits, four 4-byte mix blocks, then rt1 and rt2.
	 */
	private void fireMixParamReply() {

		// byte 0
		final int code = it.next();
		// byte 1/2
		final int[] upperLimit = it.next( 2);
		// byte 3/4
		final int[] lowerLimit = it.next( 2);

		// byte 5/6/7/8
		final int[] mix1 = it.next( 4);
		// byte 9/10/11/12
		final int[] mix2 = it.next( 4);
		// byte 13/14/15/16
		final int[] mix3 = it.next( 4);
		// byte 17/18/19/20
		final int[] mix4 = it.next( 4);

		// byte 21
		final int rt1 = it.next();
		// byte 22
		final int rt2 = it.next();

		for( final CommandListener l : listeners) {
			l.mixParamReply(
					code,
					upperLimit,
					lowerLimit,
					mix1,
					mix2,
					mix3,
					mix4,
					rt1,
					rt2);
		}

	}

	private void fireAcknComParamRestore() {

		// byte 0
		final int code = it.next();


		for( final CommandListener l : this.listeners) {
			l.acknRXComMixParamRestore( code);
		}

	}

	/**
	 * The payload is 18 bytes, and bytes 1 and 3 are skipped. rxComSysParamRestore sends a
	 * different 20-byte layout.
	 */
	private void fireSysParamReply() {

		// byte 0
		final int code = it.next();
		// byte 1
		it.skipNext();
		// byte 2
		final int rec = it.next();
		// byte 3
		it.skipNext();
		// byte 4
		final int code2 = it.next();

		// byte 5 - 16
		final int[] tx = it.next( 12);

		// byte 17
		final int code3 = it.next();

		for( final CommandListener l : listeners) {
			l.sysParamReply(
					code,
					rec,
					code2,
					tx,
					code3);
		}

	}

	private void fireSysParamRestoreAckNack() {

		// byte 0
		final int code = it.next();

		for( final CommandListener l : listeners) {
			l.rxComSysParamRestoreAckNack( code);
		}

	}

	private void fireAfterFlightReply() {

		// byte 0
		final int num = it.next();
		// byte 1
		final int rrec = it.next();
		// byte 2/3
		final int rx_l_fs_t = BitOps.to16Bit( it.next(), it.next());

		// byte 4/5
		final int rx_l_fs_tau = BitOps.to16Bit( it.next(), it.next());

		// 64 RSSI values follow the six header bytes.
		final int[] meas_rssi = it.next( 64);


		for( final CommandListener l : listeners) {
			l.afterFlightParamReply(
					num,
					rrec,
					rx_l_fs_t,
					rx_l_fs_tau,
				meas_rssi);
		}

	}

	private void fireLogDataReply() {

		// byte 0
		final int sensor_nr = it.next();
		// byte 1
		final int rec_nr = it.next();
		// byte 2/3
		it.skipNext( 2);
		// byte 4/5
		it.skipNext( 2);

		final int[] data = it.next( 192);

		for( final CommandListener l : listeners) {
			l.showLogDataReply(
					sensor_nr,
					rec_nr,
					data);
		}
	}

	private void fireAcknReceiverLogRateMask() {

		for( final CommandListener l : this.listeners) {
			l.acknReceiverLogRateMask();
		}
	}


	private void fireAcknFactoryDefaults() {

		for( final CommandListener l : listeners) {
			l.acknFactoryDefaultSetting();
		}

	}

	/**
	 * Always exactly 12 bytes, decoded with the platform default charset; setReceiverName sends
	 * ASCII. Padding bytes are kept in the string.
	 */
	private void fireShowReceiverName() {

		final int[] tmp = it.next( 12);

		// stringkonstruieren
		final byte[] t = new byte[tmp.length];
		for( int i=0; i<t.length; i++) {
			t[i] = (byte)(tmp[i]);
		}

		final String receiverName = new String(t);

		for( final CommandListener l : listeners) {
			l.showReceiverName( receiverName);
		}
	}

	private void fireAcknReceiverName() {

		for( final CommandListener l : this.listeners) {
			l.acknReceiverName();
		}

	}

	private void fireAcknReceiverThrValues() {

		for( final CommandListener l : listeners) {
			l.acknReceiverThrValues();
		}

	}

	/**
	 * The reply carries fs as two bytes, while setReceiverThrValues sends it as a single value.
	 */
	private void fireShowReceiverThrValues() {

		// byte 0
		final int lvt = it.next();
		// byte 1
		final int rerrth = it.next();
		// byte 2
		final int rssith = it.next();
		// byte 3
		final int hold = it.next();
		// byte 4/5
		final int fs = BitOps.to16Bit( it.next(), it.next());
		// byte 6
		final int prio = it.next();

		for( final CommandListener l : listeners) {
			l.showReceiverThrValues(
					lvt,
					rerrth,
					rssith,
					hold,
					fs,
					prio);
		}

	}

	private void fireAcknSetReceiverSnsAdr() {

		for( final CommandListener l : listeners) {
			l.acknSetReceiverSnsAdr();
		}

	}

	private void fireShowReceiverSnsAdr() {

		// byte 0
		final int bat = it.next();
		// byte 1
		final int errcount = it.next();
		// byte 2
		final int rssi1 = it.next();

		for( final CommandListener l : listeners) {
			l.showReceiverSnsAdr(
					bat,
					errcount,
					rssi1);
		}

	}

}
