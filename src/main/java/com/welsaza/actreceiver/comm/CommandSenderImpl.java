/*
 * Builds command frames for the receiver and writes them to the serial stream: each public method
 * passes its command code and argument values to sendCommand. sendCommand assembles STX, the
 * unescaped command byte, the escaped data, an inverted 8-bit checksum and ETX in a reused buffer,
 * then writes the whole frame in one call. Every method is synchronized on the instance, so frames
 * from different threads do not interleave and the shared buffer is not reset in the middle of a
 * frame. Replies are not read here; they arrive through CommandReceiver.
 */
package com.welsaza.actreceiver.comm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementierung der Kommandogenerierung.
 */
class CommandSenderImpl implements CommandSender {

	/**
	 * Reused for every frame and reset at the start of sendCommand, so it must only be touched
	 * under the instance lock.
	 */
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	private final OutputStream out;
	
	CommandSenderImpl( final OutputStream serialPortOutputStream) {
		this.out = serialPortOutputStream;
	}
	
	/**
	 * Checksum example: command 0xe6 with data 0x10 gives the byte sum 0xf6, whose complement 0x09
	 * is sent escaped; CommandReceiver sums the bytes before the checksum and accepts the frame
	 * when that byte sum equals the complement of the checksum.
	 */
	private synchronized void sendCommand(final int cmd, final int... data) throws IOException {
		
		// anforderung loeschen
		bos.reset();
		
		// STX
		bos.write( STX);

		// Befehl
		bos.write( cmd);
		
		// checksumme, wird inkrementell berechnet
		byte sum = (byte)cmd;
		
		// daten
		if( data != null && data.length > 0) {
			// Only the low 8 bits of each value reach the frame, and the compound assignment casts
			// back to byte, so the sum wraps modulo 256.
			for( int i=0; i<data.length; i++) {
				write( data[i], bos);
				sum += data[i];
			}
		}
		
		// checksumme (invertiert)
		write( ~sum, bos);

		// ETX
		bos.write( ETX);
		
		bos.flush();
		
		final byte[] bytes = bos.toByteArray();
		// One write per frame; an IOException from the port propagates to the caller.
		out.write( bytes);
	}

	/*
	 * Schreibt ASCII Control Steuerzeichen mit ESC und + 0x20 in den OutputStream
	 */
	private synchronized void write( final int i, final OutputStream os) throws IOException {

		// Escaping looks only at the low byte, so -1 (0xff) goes out as is, while 0x05 goes out as
		// ESC followed by 0x05 plus ADDITION.
		if( (i & 0x0ff) < 0x20) {
			os.write( ESC);
			os.write( i + ADDITION);
		} else {
			os.write( i);
		}
		
	}


	/**
	 * @see CommandListener#showReceiverStatus(int, int, int, int, int[], int, int)
	 */
	@Override
	public synchronized void genRxStatusReply() throws IOException {
		
		// Each request code is one below the code of its reply, so 0xe0 is answered with 0xe1.
		sendCommand( CMD_GEN_RX_STATUS_REPLY);
		
	}

	@Override
	public synchronized void genScanCompleteReply( final int start, final int stop) throws IOException {
		
		sendCommand( CMD_GEN_SCAN_COMPLETE_REPLY, start, stop);

	}

	@Override
	public synchronized void rxComMixParamReq( final int code) throws IOException {
		
		sendCommand( CMD_RX_COM_MIX_PARAM_REQ, code);
	}

	@Override
	public synchronized void rxComMixParamRestore(
			final int code1,
			final int code2,
			final int servoCH,
			final int[] upperLimit,
			final int[] lowerLimit,
			final int[] mixParam1,
			final int[] mixParam2,
			final int[] mixParam3,
			final int[] mixParam4,
			final int rt1,
			final int rt2) throws IOException {
		
		// Sends 25 data values in this fixed order; arrays shorter than 2 or 4 entries throw
		// ArrayIndexOutOfBoundsException before anything is written.
		sendCommand(
				CMD_RX_COM_MIX_PARAM_RESTORE,
				code1, code2,
				servoCH,
				// up
				upperLimit[0], upperLimit[1],
				// down
				lowerLimit[0], lowerLimit[1],
				// mix 1
				mixParam1[0], mixParam1[1], mixParam1[2], mixParam1[3],
				// mix 2
				mixParam2[0], mixParam2[1], mixParam2[2], mixParam2[3],
				// mix 3
				mixParam3[0], mixParam3[1], mixParam3[2], mixParam3[3],
				// mix 4
				mixParam4[0], mixParam4[1], mixParam4[2], mixParam4[3],
				// rt 1+2
				rt1, rt2);

	}


	@Override
	public synchronized void rxComSysParamReq() throws IOException {

		sendCommand( CMD_RX_COM_SYS_PARAM_REQ);
	}

	@Override
	public synchronized void rxComSysParamRestore(
			final int code1,
			final int code2,
			final int code3,
			final int[] txData) throws IOException {
		
		// Twenty data values: zeros at positions 0, 1, 3, 5 and 19, the codes at 2, 4 and 6, and
		// txData at 7 to 18, so txData needs at least 12 entries.
		sendCommand(
				CMD_RX_COM_SYS_PARAM_RESTORE,
				// byte 0/1
				0, 0,
				// byte 2
				code1, 0,
				// byte 4
				code2, 0,
				// byte 6
				code3,
				// byte 7 - 18
				txData[0], txData[1], txData[2], txData[3],
				txData[4], txData[5], txData[6], txData[7],
				txData[8], txData[9], txData[10], txData[11],
				// byte 19
				0);

	}

	@Override
	public synchronized void rxComAfterFlightReq(final int num, final int rrec) throws IOException {

		sendCommand( CMD_RX_COM_AFTER_FLIGHT_REQ, num, rrec);
	}

	@Override
	public synchronized void requestLogData(final int sensor_nr, final int record_nr) throws IOException {

		// The answer comes back as CMD_AFTER_FLIGHT_PARAM_REPLY, and CommandReceiver treats it as
		// log data because it is longer than 100 entries.
		sendCommand( CMD_SHOW_LOG_DATA, sensor_nr, record_nr);
		
	}

	@Override
	public synchronized void setReceiverLogRateMask(final int sens, final int log_mask) throws IOException {

		sendCommand( CMD_SET_RECEIVER_LOG_RATE_MASK, sens, log_mask);
	}

	@Override
	public synchronized void setFactoryDefaults() throws IOException {

		sendCommand( CMD_SET_FACTORY_DEFAULTS);
		
	}


	@Override
	public synchronized void requestReceiverName() throws IOException {
		
		sendCommand( CMD_REQUEST_RECEIVER_NAME);
		
	}

	/**
	 * @see #requestReceiverName()
	 */
	@Override
	public synchronized void setReceiverName(final String receiverName) throws IOException {
		
		// The receiver reads a name as 12 ASCII bytes, so a shorter name is padded with spaces and
		// a longer one is cut.
		final byte[] bytes = receiverName.getBytes( "US-ASCII");
		// Example: "ABC" becomes 65, 66, 67 followed by nine 32s; getBytes turns characters
		// outside ASCII into '?'.
		final int[] data = new int[12];
		for( int i=0; i<data.length; i++) {
			data[i] = i < bytes.length ? bytes[i] : ' ';
		}

		sendCommand( CMD_SET_RECEIVER_NAME, data);
		
	}

	
	@Override
	public synchronized void setReceiverThrValues(final int lvt,
			final int rerrth,
			final int rssith,
			final int hold,
			final int fs,
			final int swpos) throws IOException {
		
		// Each value goes out as one byte in parameter order, so only the low 8 bits of fs are
		// sent.
		sendCommand( CMD_SET_RECEIVER_THR_VALUES, lvt, rerrth, rssith, hold, fs, swpos);

	}

	@Override
	public synchronized void requestReceiverThrValues() throws IOException {

		sendCommand( CMD_GET_RECEIVER_THR_VALUES);

	}

	@Override
	public synchronized void setReceiverSnsAdr(final int bat_adr, final int errcount_adr, final int rssi1_adr) throws Exception {

		sendCommand( CMD_SET_RECEIVER_SNS_ADR, bat_adr, errcount_adr, rssi1_adr);
	
	}

	@Override
	public synchronized void requestReceiverSnsAdr() throws IOException {
		
		sendCommand( CMD_GET_RECEIVER_SNS_ADR);

	}

}
