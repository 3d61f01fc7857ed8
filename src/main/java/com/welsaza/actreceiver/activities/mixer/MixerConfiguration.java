/*
 * Groups the per-servo configurations into one serializable object; the given array is stored as
 * is, not copied.
 */
package com.welsaza.actreceiver.activities.mixer;

import java.io.Serializable;

public class MixerConfiguration implements Configuration, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public final ServoConfiguration configurations[];

	public MixerConfiguration(ServoConfiguration[] configurations) {
		this.configurations = configurations;
	}

}
