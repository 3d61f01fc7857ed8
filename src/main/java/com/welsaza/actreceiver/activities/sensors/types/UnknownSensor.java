/*
 * Sets up an UNKNOWN-type sensor with unit "=", resolution 1 and range limits taken from the
 * MultiplexSensor constants. SensorFactory has no case for this type.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class UnknownSensor extends Sensor
{
	public UnknownSensor(int id) {
		super(MultiplexSensor.Type.UNKNOWN, id);
		unit = "=";
		resolution = 1.0f;
		minValue = MultiplexSensor.SENSOR_MIN_VALUE;
		maxValue = MultiplexSensor.SENSOR_MAX_VALUE;
	}
}
