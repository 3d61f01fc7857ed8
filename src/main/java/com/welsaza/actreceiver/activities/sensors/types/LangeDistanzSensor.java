/*
 * Sets up a LANGE_DISTANZ sensor in km at 0.1 per raw step, so raw 0 to 16000 shows as 0.0 to
 * 1600.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class LangeDistanzSensor extends Sensor
{
	public LangeDistanzSensor(int id) {
		super(MultiplexSensor.Type.LANGE_DISTANZ, id);
		unit = "km";
		resolution = 0.1f;
		minValue = 0;
		maxValue = 16000;
	}
}
