/*
 * Sets up a SPANNUNG sensor in volts at 0.1 per raw step, so raw -600 to 600 shows as -60.0 to
 * 60.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class SpannungsSensor extends Sensor
{
	public SpannungsSensor(int id) {
		super(MultiplexSensor.Type.SPANNUNG, id);
		unit = "V";
		resolution = 0.1f;
		minValue = -600;
		maxValue = 600;
	}
}
