/*
 * Lists the sensor kinds a telemetry frame can carry and the 16-bit value bounds.
 */
package com.welsaza.actreceiver.comm;

/**
 * Multiplex Sensoren
 * 
 *
 */
public interface MultiplexSensor {
	
	/**
	 * CommandReceiver picks a Type by ordinal from the sensor ID byte, so the constant order is
	 * the wire code.
	 */
	enum Type {
		KEINE_DATEN,
		SPANNUNG,
		STROM,
		STEIGEN_SINKEN,
		GESCHWINDIGKEIT,
		DREHZAHL,
		TEMPERATUR,
		RICHTUNG,
		HOEHE_KURZE_DISTANZ,
		FUELLSTAND_TANK,
		LINK_QUERY_INDICATOR,
		STROMVERBRAUCH,
		FLUESSIGKEITEN,
		LANGE_DISTANZ,
		NOT_DEFINED_14,
		NOT_DEFINED_15,
		UNKNOWN
	}
	
	/** Dezimal 49152 */
	public static final int SENSOR_MIN_VALUE = 0b1100_0000_0000_0000;
	
	/** Dezimal 16383 */
	public static final int SENSOR_MAX_VALUE = 0b0011_1111_1111_1111;
	
	/** Dezimal 32768 */
	public static final int INVALID_SENSOR_VALUE = 0b1000_0000_0000_0000;

}
