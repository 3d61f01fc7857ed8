/*
 * Sends each stored servo configuration to the connection as a restore command, in array order,
 * pausing 250 ms between sends. The first send error reports failure and stops, so later channels
 * are not sent and done() is not called.
 */
package com.welsaza.actreceiver;

import com.welsaza.actreceiver.activities.mixer.MixerConfiguration;
import com.welsaza.actreceiver.activities.mixer.ServoConfiguration;
import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;

import java.io.IOException;

/**
 * Imports a mix configuration and sends it to Tx/Rx
 */
public class ServoMixImporter extends Thread {

	public interface Callback {
		public void done();
		public void failed();
	}

	final int DELAY_MS = 250;

	private final MixerConfiguration config;
	private Callback callback;

	ServoMixImporter(MixerConfiguration config, Callback callback) {
		this.config = config;
		this.callback = callback;
	}

	@Override
	public void run() {
		for(int i = 0;i < config.configurations.length;i++) {
			ServoConfiguration c = config.configurations[i];
			try {
				// Array index i goes out as channel i + 1, the same 1-based numbering the exporter
				// requests.
				ActReceiverConnection.instance().getCommandSender().rxComMixParamRestore(100, 100, i + 1, c.upperLimit, c.lowerLimit, c.mix1, c.mix2,  c.mix3,  c.mix4,  c.upTravelRate, c.downTravelRate);
			} catch (IOException e) {
				callback.failed();
				return;
			}
			try {
				sleep(DELAY_MS);
			} catch (InterruptedException e) {

			}
		}
		// Called once every channel has been sent.
		callback.done();
	}
}
