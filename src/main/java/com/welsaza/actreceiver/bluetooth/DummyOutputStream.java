package com.welsaza.actreceiver.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that discards every byte written. The dummy connection sends its commands here.
 */
class DummyOutputStream extends OutputStream {
	
	@Override
	public void write(int oneByte) throws IOException {
		// null outputstream; drop everything that comes in 
	}
}
