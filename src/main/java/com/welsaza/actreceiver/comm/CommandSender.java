/*
 * Declares the commands a client can send to the receiver, one method per command, each taking the
 * values that go into that command's frame. The methods return nothing: any answer arrives later
 * through CommandReceiver, which hands it to the registered CommandListener instances. A failed
 * write surfaces as an IOException, or as Exception for setReceiverSnsAdr.
 */
package com.welsaza.actreceiver.comm;

import java.io.IOException;

/*
 * Definiert das Format fuer das Senden von Kommandos.
 */
public interface CommandSender extends R22G_ACT_SNSLACT, Constants {

	/* Control / Setting */
	void genRxStatusReply() throws IOException;

	void genScanCompleteReply( final int start, final int stop) throws IOException;

	void rxComMixParamReq( final int code) throws IOException;

	/**
	 * CommandSenderImpl reads two entries from each limit array and four from each mix array.
	 */
	void rxComMixParamRestore(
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
			final int rt2) throws IOException;

	void rxComSysParamReq() throws IOException;

	void rxComSysParamRestore(
			final int code1,
			final int code2,
			final int code3,
			final int[] txData) throws IOException;

	void rxComAfterFlightReq( final int num, final int rrec) throws IOException;

	void requestLogData( final int sensor_nr, final int record_nr) throws IOException;
	
	void setReceiverLogRateMask( final int sens, final int log_mask) throws IOException;

	void setFactoryDefaults() throws IOException;
	
	void requestReceiverName() throws IOException;
	
	void setReceiverName( final String receiverName) throws IOException;
	
	void setReceiverThrValues(final int lvt,
			final int rerrth,
			final int rssith,
			final int hold,
			final int fs,
			final int swpos) throws IOException;
	
	void requestReceiverThrValues() throws IOException;

	void setReceiverSnsAdr( final int bat_adr, final int errcount_adr, final int rssi1_adr) throws Exception;

	void requestReceiverSnsAdr() throws IOException;
	
}
