/*
 * Declares an empty interface that the mixer and servo configuration classes implement.
 */
package com.welsaza.actreceiver.activities.mixer;

public interface Configuration {
}
