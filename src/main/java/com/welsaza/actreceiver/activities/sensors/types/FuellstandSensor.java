/*
 * Sets up a FUELLSTAND_TANK sensor in percent with resolution 1, whole numbers and a raw range of
 * 0 to 100.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class FuellstandSensor extends Sensor
{
	public FuellstandSensor(int id) {
		super(MultiplexSensor.Type.FUELLSTAND_TANK, id);
		unit = "%";
		resolution = 1;
		minValue = 0;
		maxValue = 100;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
	}
}
