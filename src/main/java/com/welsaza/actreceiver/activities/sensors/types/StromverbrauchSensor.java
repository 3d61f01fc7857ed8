/*
 * Sets up a STROMVERBRAUCH sensor in mAh with resolution 1 and whole numbers, ranging from -16000
 * to 16000.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class StromverbrauchSensor extends Sensor
{
	public StromverbrauchSensor(int id) {
		super(MultiplexSensor.Type.STROMVERBRAUCH, id);
		unit = "mAh";
		resolution = 1.0f;
		minValue = -16000;
		maxValue = 16000;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
	}
}
