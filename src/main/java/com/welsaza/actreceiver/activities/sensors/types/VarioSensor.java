/*
 * Sets up a STEIGEN_SINKEN sensor in m/s at 0.1 per raw step, so raw -500 to 500 shows as -50.0 to
 * 50.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class VarioSensor extends Sensor
{
	public VarioSensor(int id) {
		super(MultiplexSensor.Type.STEIGEN_SINKEN, id);
		unit = "m/s";
		resolution = 0.1f;
		minValue = -500;
		maxValue = 500;
	}
}
