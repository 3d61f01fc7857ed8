/*
 * Sets up a HOEHE_KURZE_DISTANZ sensor in metres with resolution 1 and whole numbers, ranging from
 * -500 to 2000.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class HoehenSensor extends Sensor
{
	public HoehenSensor(int id) {
		super(MultiplexSensor.Type.HOEHE_KURZE_DISTANZ, id);
		unit = "m";
		resolution = 1.0f;
		minValue = -500;
		maxValue = 2000;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
	}
}
