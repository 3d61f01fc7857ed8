/*
 * Tests ActReceiver, the protocol reader and writer, on plain streams. Commands go into the byte
 * buffer sent and are compared byte for byte, while replies are written into a PipedOutputStream
 * that ActReceiver's reading thread takes in. The listener turns each decoded telegram into a line
 * in the blocking queue heard, which next() polls. Faults gather in faults under that list's own
 * lock, because the reading thread adds them. A frame starts with 2 (STX) and ends with 3 (ETX); a
 * byte below 0x20 inside it is sent as 27 followed by the byte plus 0x20, and the byte before ETX
 * is the inverted low byte of the sum.
 */
package com.welsaza.actreceiver.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static com.welsaza.stubs.ReceiverStandIn.frame;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The protocol library on a pair of streams, as the receiver sees it. */
public class ProtocolTest {

	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	private final List<String> faults = new ArrayList<String>();

	/**
	 * Each callback records only the fields the tests check: for status the first and tenth servo,
	 * and for the long replies their last data value.
	 */
	private final CommandListener listener = new CommandAdapter() {
		@Override public void showReceiverStatus(int rssi, int th, int bat, int div, int[] servos, int active, int mode) {
			heard.add("status " + rssi + " " + bat + " " + servos[0] + " " + servos[9]);
		}
		@Override public void afterFlightParamReply(int set, int rec, int slDiv, int slRx, int[] data) {
			heard.add("afterflight " + set + " " + rec + " " + slDiv + " " + slRx + " " + data[63]);
		}
		@Override public void showLogDataReply(int sensor, int record, int[] data) {
			heard.add("log " + sensor + " " + record + " " + data[191]);
		}
		@Override public void showSensorData(int address, int number, MultiplexSensor.Type type, int value, boolean alarm) {
			heard.add("sensor " + address + " " + number + " " + type + " " + value + " " + alarm);
		}
		@Override public void diversityData(long data) {
			heard.add("diversity " + Long.toHexString(data));
		}
		@Override public void idHeader(String band, String mod, int id, int rssi, int bat, int slave, String mode) {
			heard.add("header " + band + " " + mod + " " + id + " " + mode);
		}
		@Override public void connectionAborted() {
			heard.add("aborted");
		}
	};

	/** Starts an ActReceiver that reads the given bytes. */
	private ActReceiver receiverReading(InputStream in) {
		ActReceiver receiver = new ActReceiver(in, sent);
		receiver.addCommandListener(listener);
		receiver.setFaultHandler(new FaultHandler() {
			public void handleFault(int type, Object data) {
				synchronized (faults) {
					// A Throwable is recorded as "exception", so the expected strings need no
					// message text.
					faults.add(type + ":" + (data instanceof Throwable ? "exception" : data));
				}
			}
		});
		return receiver;
	}

	private String next() throws InterruptedException {
		// Waits up to 2 s and returns null on timeout, so a missing telegram fails the assertion
		// instead of hanging.
		return heard.poll(2, TimeUnit.SECONDS);
	}

	/** Writes and flushes, which wakes the reading thread at once. */
	private static void send(PipedOutputStream feeder, byte[] bytes) throws IOException {
		feeder.write(bytes);
		feeder.flush();
	}

	private ActReceiver receiverOn(PipedOutputStream feeder) throws IOException {
		return receiverReading(new PipedInputStream(feeder));
	}

	@Test
	public void sendsFramedCommandsAndHandsOnTheReplies() throws Exception {
		PipedOutputStream feeder = new PipedOutputStream();
		ActReceiver receiver = receiverOn(feeder);
		receiver.getCommandSender().genRxStatusReply();
		// Request 224 has checksum ~224 = 0x1F, which is below space, so it goes out escaped as
		// 27, 0x3F between STX and ETX.
		assertArrayEquals(new byte[] { 2, (byte) 224, 27, 0x3F, 3 }, sent.toByteArray());

		int[] status = new int[27];
		// Reply type 225: rssi at index 1 is 204 and battery at index 3 is 153.
		status[0] = 225;
		status[1] = 204;
		status[3] = 153;
		// Each servo is two big-endian bytes, starting at index 5: servo 0 is 0x2B5E = 11102, and
		// servo 9 at indexes 23 and 24 is 0x563C = 22076.
		status[5] = 0x2B;
		status[6] = 0x5E;
		status[23] = 0x56;
		status[24] = 0x3C;
		send(feeder, frame(status));
		assertEquals("status 204 153 11102 22076", next());
		assertTrue(faults.isEmpty());
	}

	@Test
	public void escapesDataAndChecksumBelowSpace() throws Exception {
		ActReceiver receiver = receiverOn(new PipedOutputStream());
		receiver.getCommandSender().rxComAfterFlightReq(3, 38);
		// sum 238 + 3 + 38 = 279, low byte 0x17, inverted 0xE8
		assertArrayEquals(new byte[] { 2, (byte) 238, 27, 0x23, 38, (byte) 0xE8, 3 }, sent.toByteArray());
		sent.reset();
		receiver.getCommandSender().rxComMixParamRestore(0, 0, 2, new int[] { 95, 10 }, new int[] { 34, 143 },
				new int[] { 1, 1, 127, 127 }, new int[4], new int[4], new int[4], 0, 0);
		byte[] bytes = sent.toByteArray();
		for (int i = 1; i < bytes.length - 1; i++) {
			// Values of 128 and above are negative as Java bytes, so they pass this check.
			assertTrue("no raw control byte inside the frame", bytes[i] < 0 || bytes[i] >= 0x20 || bytes[i] == 27);
		}
		sent.reset();
		receiver.getCommandSender().setReceiverName("Empf\u00e4nger");
		// The umlaut becomes '?', and the nine characters are padded with three spaces.
		assertArrayEquals("twelve ASCII bytes", frame(246, 'E', 'm', 'p', 'f', '?', 'n', 'g', 'e', 'r', ' ', ' ', ' '),
				sent.toByteArray());
	}

	@Test
	public void tellsAfterFlightAndLogRepliesApartByLength() throws Exception {
		PipedOutputStream feeder = new PipedOutputStream();
		receiverOn(feeder);
		// Both replies have type 239; only their length, 71 or 199 values, tells them apart.
		int[] afterFlight = new int[71];
		afterFlight[0] = 239;
		afterFlight[1] = 2;
		afterFlight[2] = 38;
		afterFlight[4] = 7;
		afterFlight[6] = 9;
		// Set is at index 1, record at 2, the two further values at 4 and 6, and data starts at
		// index 7, so data[63] is index 70.
		afterFlight[70] = 200;
		send(feeder, frame(afterFlight));
		assertEquals("afterflight 2 38 7 9 200", next());
		int[] log = new int[199];
		log[0] = 239;
		log[1] = 4;
		// Sensor is at index 1, record at 2, and data starts at index 7, so data[191] is index
		// 198.
		log[2] = 5;
		log[198] = 99;
		send(feeder, frame(log));
		assertEquals("log 4 5 99", next());
	}

	@Test
	public void decodesSensorValuesWithTheAlarmInTheLowBit() throws Exception {
		PipedOutputStream feeder = new PipedOutputStream();
		receiverOn(feeder);
		// 12.8 V: value 128, no alarm, so the 16-bit word 256 has an odd high byte
		send(feeder, frame(64, 48, 0 << 4 | 1, 0x00, 0x01));
		assertEquals("sensor 48 0 SPANNUNG 128 false", next());
		// -129 with alarm: (-129 << 1 | 1) is 0xFEFF, an even high byte
		send(feeder, frame(64, 50, 2 << 4 | 6, 0xFF, 0xFE));
		assertEquals("sensor 50 2 TEMPERATUR -129 true", next());
		// -6 without alarm: 0xFFF4, an odd high byte
		send(feeder, frame(64, 50, 2 << 4 | 6, 0xF4, 0xFF));
		assertEquals("sensor 50 2 TEMPERATUR -6 false", next());
	}

	@Test
	public void combinesDiversityDataAndNamesTheIdHeader() throws Exception {
		PipedOutputStream feeder = new PipedOutputStream();
		receiverOn(feeder);
		send(feeder, frame(30, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08));
		// The eight bytes join big-endian into one long, 0x0102030405060708, and toHexString drops
		// the leading zero.
		assertEquals("diversity 102030405060708", next());
		send(feeder, frame(30, 0x00, 0x00, 0x00, 0x01, 0x80, 0x00, 0x00, 0x00));
		// 0x80 is taken as unsigned: the result 0x180000000 has no sign-extended high bytes.
		assertEquals("diversity 180000000", next());
		send(feeder, frame(31, 24, 15, 0x12, 0x34, 200, 100, 50, 1));
		// The id is the big-endian pair 0x12, 0x34, which is 4660.
		assertEquals("header 2G4 SDR15K 4660 2RX Trainer", next());
	}

	@Test
	public void reportsCorruptAndUnknownTelegrams() throws Exception {
		PipedOutputStream feeder = new PipedOutputStream();
		receiverOn(feeder);
		// line noise: an ETX first, and one right after an STX
		send(feeder, new byte[] { 3, 2, 3 });
		byte[] corrupt = frame(64, 48, 1, 0x00, 0x01);
		// Bumping the byte before ETX breaks the checksum, which fault type 1 reports together
		// with the telegram type 64.
		corrupt[corrupt.length - 2]++;
		send(feeder, corrupt);
		// Types 99 and 224 are unknown as incoming telegrams and give fault type 2; the noise
		// gives no fault at all.
		send(feeder, frame(99, 1));
		send(feeder, frame(224));
		// Faults do not pass through heard, so the test gives the reading thread time here instead
		// of polling.
		Thread.sleep(300);
		synchronized (faults) {
			assertEquals("[1:64, 2:99, 2:224]", faults.toString());
		}
		// a corrupt telegram is reported and dropped, and the reading goes on
		send(feeder, frame(64, 49, 1, 0x00, 0x01));
		assertEquals("sensor 49 0 SPANNUNG 128 false", next());
	}

	@Test
	public void aListenerThatRemovesItselfLeavesTheOthersTheTelegram() throws Exception {
		PipedOutputStream feeder = new PipedOutputStream();
		final ActReceiver receiver = receiverOn(feeder);
		for (int i = 0; i < 2; i++) {
			receiver.addCommandListener(new CommandAdapter() {
				@Override public void diversityData(long data) {
					// Each listener removes itself while the telegram is being handed out, yet
					// both still receive it, after the listener added in receiverReading.
					receiver.removeCommandListener(this);
					heard.add("once");
				}
			});
		}
		send(feeder, frame(30, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08));
		Thread.sleep(300);
		assertEquals("[diversity 102030405060708, once, once]", heard.toString());
	}

	@Test
	public void aFailingStreamAbortsTheConnectionAndAnEndIsQuiet() throws Exception {
		final CountDownLatch listening = new CountDownLatch(1);
		receiverReading(new InputStream() {
			public int read() throws IOException {
				try {
					// read blocks until the latch opens and then fails; an interrupt also makes it
					// fail at once.
					listening.await();
				} catch (InterruptedException e) {
					// fails at once
				}
				throw new IOException("link lost");
			}
		});
		listening.countDown();
		assertEquals("aborted", next());
		synchronized (faults) {
			// The failing read gives fault type 3 with the exception, together with
			// connectionAborted.
			assertEquals("[3:exception]", faults.toString());
		}
		faults.clear();
		PipedOutputStream feeder = new PipedOutputStream();
		receiverOn(feeder);
		// Closing the writer makes the reader reach end of stream, which ends the reading with
		// neither an abort nor a fault.
		feeder.close();
		Thread.sleep(300);
		assertEquals(null, heard.poll());
		assertTrue(faults.isEmpty());
	}
}
