/*
 * Holds one sensor's type, id, address and latest raw integer reading, and turns raw numbers into
 * text. The text is resolution times the raw value, formatted with the default-locale
 * NumberFormat, which shows one fraction digit unless a subclass changes it. Subclasses only set
 * unit, resolution and the raw range in their constructors. The package-private constructor keeps
 * every subclass inside this package.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

import java.text.NumberFormat;

public abstract class Sensor implements Comparable<Sensor>
{
	protected final MultiplexSensor.Type type;
	protected final int id;
	protected int address;
	protected int value;
	protected int minValue;
	protected int maxValue;
	protected float resolution = 1.0f;
	protected String unit;
	protected final NumberFormat numberFormat;

	Sensor(MultiplexSensor.Type type, int id) {
		this.type = type;
		this.id = id;
		numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}

	public String getUnit() {
		return unit;
	}

	public int getMinValue() { return minValue; }
	public int getMaxValue() { return maxValue; }

	public MultiplexSensor.Type getType() {
		return type;
	}

	public String format() {
		return format(value);
	}

	public String format(int value) {
		// INVALID_SENSOR_VALUE prints as "-.-" with no unit appended.
		return value == MultiplexSensor.INVALID_SENSOR_VALUE ? formatValue(value) : formatValue(value) + unit;
	}

	public String formatValue() {
		return formatValue(value);
	}

	public String formatValue(int value) {
		final String s;
		if (value == MultiplexSensor.INVALID_SENSOR_VALUE)
			s = "-.-";
		else {
			// Example: with resolution 0.1, raw 123 becomes 12.3 and prints as "12.3" in a locale
			// that uses a dot separator.
			float scaledValue = resolution * value;
			s = numberFormat.format(scaledValue);
		}
		return s;
	}

	/**
	 * minValue and maxValue are raw units formatted like any value, so a SpannungsSensor gives the
	 * title followed by "-60.0V - 60.0V".
	 */
	public String getDescription(String title) {
		return title +" "+format(minValue)+" - "+format(maxValue);
	}

	/**
	 * Orders by id only, ascending, and equal ids compare as 0.
	 */
	public int compareTo(Sensor another) {
		return id < another.id ? -1 : id > another.id ? 1 : 0;
	}
}
