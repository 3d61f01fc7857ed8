/*
 * Receives the exporter's outcome: the assembled mixer configuration or a failure.
 */
package com.welsaza.actreceiver;

import com.welsaza.actreceiver.activities.mixer.MixerConfiguration;

interface ServoMixExporterCallback {
	public void finished(MixerConfiguration configuration);
	public void failed();
}
