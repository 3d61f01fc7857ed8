package com.welsaza.actreceiver.comm;

/**
 * Kommandos des Receiver <code>R22G4DSL</code>
 *
 */
interface R22G4DSL extends STX_ETX_TP {
	

	/*
	 *  Diversity
	 *  
	 */
	short CMD_ID_HEADER = 0x1f;
	short CMD_DIVERSITY_DATA = 0x1e;
	short CMD_DIVERSITY_FEEDBACK_DATA = 0x1c;
	
	
	
	/*
	 * 	Controlling/ Setting & Generel (frame 2)
	 * 	
	 */
	short CMD_GEN_RX_STATUS_REPLY = 0xe0;
	/**
	 * These are shorts because values such as 0xe0 exceed the byte range.
	 */
	short CMD_GEN_SCAN_COMPLETE_REPLY = 0xe2;
	short CMD_RX_COM_MIX_PARAM_REQ = 0xe6;
	short CMD_RX_COM_MIX_PARAM_RESTORE = 0xe8;
	short CMD_RX_COM_SYS_PARAM_REQ = 0xea;
	short CMD_RX_COM_SYS_PARAM_RESTORE = 0xec;

	
	/*
	 *  Data Log
	 */
	short CMD_RX_COM_AFTER_FLIGHT_REQ = 0xee;


	/*
	 *  Reply Software Controlling
	 *  nur rueckantworten
	 *  
	 */
	short CMD_ACKN_RX_COM_MIX_PARAM_RESTORE = 0xe9;
	/**
	 * Reply codes are the request code plus one, so 0xe6 is answered with 0xe7.
	 */
	short CMD_MIX_PARAM_REPLY = 0xe7;
	short CMD_RX_COM_SYS_PARAM_RESTORE_ACK_NACK = 0xed;
	short CMD_SYS_PARAM_REPLY = 0xeb;
	short CMD_AFTER_FLIGHT_PARAM_REPLY = 0xef;
	short CMD_SHOW_RECEIVER_STATUS = 0xe1;
	short CMD_SHOW_SCAN = 0xe3;
}
