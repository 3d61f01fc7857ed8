/*
 * Shared numeric and text constants, pulled in by CommandSender, CommandSenderImpl and
 * CommandReceiver through the interface. The byte codes form small groups whose values overlap
 * between groups, so a value only has meaning inside its own group. CommandReceiver uses the
 * operating mode, band and modulation codes with their texts to label the ID header.
 */
package com.welsaza.actreceiver.comm;

public interface Constants {
	
	// sensoren
	byte TX_01 = 0;
	/**
	 * For TX_nn the PLUS value is 2·nn and MINUS is 2·nn+1, e.g. TX_05 uses 10 and 11; BATT_PLUS
	 * and BATT_MINUS continue the sequence at 26 and 27.
	 */
	byte TX_01_PLUS = 2;
	byte TX_01_MINUS = 3;

	byte TX_02 = 1;
	byte TX_02_PLUS = 4;
	byte TX_02_MINUS = 5;

	byte TX_03 = 2;
	byte TX_03_PLUS = 6;
	byte TX_03_MINUS = 7;

	byte TX_04 = 3;
	byte TX_04_PLUS = 8;
	byte TX_04_MINUS = 9;

	byte TX_05 = 4;
	byte TX_05_PLUS = 10;
	byte TX_05_MINUS = 11;

	byte TX_06 = 5;
	byte TX_06_PLUS = 12;
	byte TX_06_MINUS = 13;

	byte TX_07 = 6;
	byte TX_07_PLUS = 14;
	byte TX_07_MINUS = 15;

	byte TX_08 = 7;
	byte TX_08_PLUS = 16;
	byte TX_08_MINUS = 17;

	byte TX_09 = 8;
	byte TX_09_PLUS = 18;
	byte TX_09_MINUS = 19;

	byte TX_10 = 9;
	byte TX_10_PLUS = 20;
	byte TX_10_MINUS = 21;

	byte TX_11 = 10;
	byte TX_11_PLUS = 22;
	byte TX_11_MINUS = 23;

	byte TX_12 = 11;
	byte TX_12_PLUS = 24;
	byte TX_12_MINUS = 25;

	byte BATT_PLUS = 26;
	byte BATT_MINUS = 27;
	byte SIGNAL_LOST = 28;
	byte SIGNAL_OK = 29;

	byte FIX = 12;
	byte RSSI = 13;
	byte BATT = 14;

	// status
	byte MAX_RSSI = 0;
	byte MIN_RSSI = 1;
	byte MAX_BAT = 2;
	byte MIN_BAT = 3;
	byte AVG_BAT = 4;

	// konstanten fuer den eitnheitenwert
	byte ON = 1;
	byte OFF = 0;
	
	byte OK = 1;
	byte FAIL = 0;

	byte AVG_RSSI = -1;
	
	// alles modulationen
	
	byte OPMODE_2RX_DIV = 0;
	/**
	 * CommandReceiver.fireIDHeader passes these texts on for the known codes.
	 */
	String OPMODE_2RX_DIV_STRING = "2RX DIV";

	byte OPMODE_2RX_TRAINER = 1;
	String OPMODE_2RX_TRAINER_STR = "2RX Trainer";
	
	/**
	 * Any other band, modulation or mode code is shown by fireIDHeader as its plain number.
	 */
	byte BAND_2G4 = 24;
	String BAND_2G4_STR = "2G4";
	
	byte MODULATION_SDR15K = 15;
	String MODULATION_SDR15K_STR = "SDR15K";
	
	byte FREQUENCY_2_4_GHZ = 36;
	String FREQUENCY_2_4_GHZ_STR = "2,4 Ghz";
	
	
	/**
	 * servo grenzwerte
	 * **/
	int SERVO_MAXIMUM = 24330;
	int SERVO_MINIMUM = 8847;
}
