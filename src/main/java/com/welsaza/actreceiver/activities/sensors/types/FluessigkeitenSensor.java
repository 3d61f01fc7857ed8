/*
 * Sets up a FLUESSIGKEITEN sensor in mL with resolution 1 and whole numbers, so raw 0 to 16000
 * shows directly.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class FluessigkeitenSensor extends Sensor
{
	public FluessigkeitenSensor(int id) {
		super(MultiplexSensor.Type.FLUESSIGKEITEN, id);
		unit = "mL";
		resolution = 1;
		minValue = 0;
		maxValue = 16000;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
	}
}
