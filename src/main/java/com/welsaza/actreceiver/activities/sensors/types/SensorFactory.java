/*
 * Maps a MultiplexSensor.Type to a new sensor subclass that carries the given id. Code outside
 * this package can get a TemperatureSensor only this way, because that class is package-private.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class SensorFactory
{
	public static Sensor getSensorByType(MultiplexSensor.Type type, int id) {
		Sensor sensor;
		switch (type) {
			case SPANNUNG:           sensor = new SpannungsSensor(id); break;
			case STROM:              sensor = new StromSensor(id); break;
			case STEIGEN_SINKEN:     sensor = new VarioSensor(id); break;
			case GESCHWINDIGKEIT:    sensor = new GeschwindigkeitsSensor(id); break;
			case DREHZAHL:           sensor = new DrehzahlSensor(id); break;
			case TEMPERATUR:         sensor = new TemperatureSensor(id); break;
			case RICHTUNG:           sensor = new RichtungsSensor(id); break;
			case HOEHE_KURZE_DISTANZ:sensor = new HoehenSensor(id); break;
			case FUELLSTAND_TANK:    sensor = new FuellstandSensor(id); break;
			case LINK_QUERY_INDICATOR:sensor = new LinkQualityIndicator(id); break;
			case STROMVERBRAUCH:     sensor = new StromverbrauchSensor(id); break;
			case FLUESSIGKEITEN:     sensor = new FluessigkeitenSensor(id); break;
			case LANGE_DISTANZ:      sensor = new LangeDistanzSensor(id); break;
			// Any type without a case, UNKNOWN included, returns null, so callers must check the
			// result. A null type throws NullPointerException at the switch.
			default: sensor = null;  break;
		}
		return sensor;
	}
}
