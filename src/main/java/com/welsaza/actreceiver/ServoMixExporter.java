/*
 * Runs on its own thread and asks the shared connection for the mix parameters of servo channels 1
 * to 10, one request every 250 ms. Replies arrive at the listener, which stores each one by
 * channel and counts them. When ten replies have arrived or channel 10 answers, the listener
 * unregisters and reports either a MixerConfiguration or failure. A send error unregisters the
 * listener and reports failure at once.
 */
package com.welsaza.actreceiver;

import com.welsaza.actreceiver.activities.mixer.MixerConfiguration;
import com.welsaza.actreceiver.activities.mixer.ServoConfiguration;
import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.actreceiver.comm.CommandListener;

import java.io.IOException;

/**
 * Exports the current mixer configuration (current servo configuration)
 */
public class ServoMixExporter extends Thread {
	
	final int DELAY_MS = 250;
	
	private boolean failed = false;
	private int receivedCount = 0;
	private ServoConfiguration[] configurations = new ServoConfiguration[10];
	ServoMixExporterCallback callback;
	ActReceiverConnection con = ActReceiverConnection.instance();
	
	ServoMixExporter(ServoMixExporterCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// Registered before the first request so replies arriving during the loop reach it.
		con.addCommandListener(listener);
		for(int i = 1;i <= 10;i++) {
			try {
				con.getCommandSender().rxComMixParamReq(i);
			} catch (IOException e) {
				failed = true;
				con.removeCommandListener(listener);
				callback.failed();
				return;
			}
			
			
			try {
				// An interrupt is ignored and the next request still goes out.
				sleep(DELAY_MS);
			} catch (InterruptedException e) {
				
			}
		}
		
	}
	
	private final CommandListener listener = new CommandAdapter() {
		@Override
		public void mixParamReply(int servoCh, int upperLimit[], int lowerLimit[], int mix1[], int mix2[], int mix3[], int mix4[], int upTravelRate, int downTravelRate) {
			 // Channels 1 to 10 map to slots 0 to 9; a repeated channel overwrites its slot but
			 // still raises the count.
			 configurations[servoCh-1] = new ServoConfiguration(upperLimit, lowerLimit, mix1, mix2,  mix3,  mix4,  upTravelRate, downTravelRate);
			 receivedCount++;
			 // If channel 10 answers as the ninth reply, receivedCount is 9, so failed is true and
			 // failed() is called.
			 if(receivedCount == 10 || servoCh == 10) {
				 con.removeCommandListener(listener);
				 failed = receivedCount != 10 || servoCh != 10;
				 if(failed) {
					 callback.failed();
				 } else {
					 MixerConfiguration c = new MixerConfiguration(configurations);
					 callback.finished(c);
				 }
			}
		 }
	};
}
