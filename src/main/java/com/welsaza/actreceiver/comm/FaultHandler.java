package com.welsaza.actreceiver.comm;

/**
 * Ausmass des Fehlers bei der korrekten uebertragung der Daten.
 *
 */
public interface FaultHandler {
	/** Die Uebertragung wurde unerwartet durch ein Ausnahmefehler beendet */
	public static final int RECEIVER_TERMINATED_UNEXCPECTEDLY = 3;

	/** Es wurde ein unbekanntes Kommando uebertragen */
	public static final int RECEIVED_UNKNOWN_COMMAND = 2;
	
	/** Es wurde ein korruptes Paket empfangen */
	public static final int RECEIVED_CORRUPT_PACKAGE = 1;
	
	/**
	 * <p>Wird aufgerufen, wenn beim Empfang ein Fehler auftritt.</p>
	 * <p>Uebertragene Informationen sind abhaengig vom Fehlertyp, siehe
	 * Konstanten</p>
	 * 
	 * @param faultType Art des Fehlers
	 * @param data Parameter, wenn fuer den Fehler notwendig
	 */
	public void handleFault( final int faultType, final Object data);
}
