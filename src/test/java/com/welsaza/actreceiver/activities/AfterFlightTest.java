/*
 * Runs Robolectric tests for the after-flight log screen, with four record sets loaded into the
 * receiver before the screen opens. openLog connects, loads the sets, opens the screen and waits
 * for both the counters and the chart's data. The tests then change the spinners and the
 * orientation, save CSV and PNG files and send touch events to the chart, reading the chart's
 * private fields by reflection to check its visible range. Those fields, fromX, toX, toY, data,
 * minData and maxData, tie the tests to ChartView's internals.
 */
package com.welsaza.actreceiver.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.WithReceiver;
import com.welsaza.actreceiver.io.PersistUtil;
import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;
import com.welsaza.views.AxisDescriptor;
import com.welsaza.views.ChartView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class AfterFlightTest extends WithReceiver {

	private ActivityController<? extends Activity> controller;
	private Activity log;

	/**
	 * For example values(40) gives 40, 41 and so on up to 103, 64 values in all.
	 */
	private static int[] values(int from) {
		int[] v = new int[64];
		for (int i = 0; i < 64; i++) {
			v[i] = from + i;
		}
		return v;
	}

	private void openLog() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		for (int set = 0; set < 4; set++) {
			// Even sets get values(100) and odd sets values(40); the 3 and 4 come back below as
			// the 3x and 4x counters.
			receiver.setRecord(set, 0, 3, 4, values(set % 2 == 0 ? 100 : 40));
		}
		Phone.tap(splash, R.id.splashscreen_startAfterflight);
		controller = Phone.startedBy(shadowOf(splash).getNextStartedActivity());
		log = controller.get();
		// Both parts are needed because the counter text and the chart data arrive separately.
		until(3000, () -> "4x".equals(text(R.id.SignalLostRx)) && chart("data") != null);
	}

	private String text(int id) {
		return ((TextView) log.findViewById(id)).getText().toString();
	}

	private Object chart(String field) {
		// Reflection reaches ChartView's private fields, so renaming one of them breaks these
		// tests.
		return ReflectionHelpers.getField(log.findViewById(R.id.afterflightChart1), field);
	}

	@Test
	public void showsTheChosenRecordsBand() throws Exception {
		openLog();
		// the mode and the record spinner each ask for their first selection: max set, then min
		until(3000, () -> receiver.received(238) == 4);
		assertEquals("3x", text(R.id.SignalLostDiv));
		assertArrayEquals(values(40), (int[]) chart("minData"));
		assertArrayEquals(values(100), (int[]) chart("maxData"));
		assertArrayEquals("battery min", values(40), (int[]) chart("data"));
		// With the battery data, 170 on the y axis reads 5V and 32 on the x axis reads 10min.
		assertEquals("5V", ((AxisDescriptor) chart("yAxisDescr")).getLabelFor(170));
		assertEquals("10min", ((AxisDescriptor) chart("xAxisDescr")).getLabelFor(32));
		((ChartView) log.findViewById(R.id.afterflightChart1)).createBitmap(320, 240);

		((Spinner) log.findViewById(R.id.afterFlightMode)).setSelection(4);
		// Picking mode 4 asks for two more records, six in all, and switches the chart to RSSI.
		until(3000, () -> receiver.received(238) == 6);
		until(3000, () -> "60%".equals(((AxisDescriptor) chart("yAxisDescr")).getLabelFor(153)));
		// The first entry, 70, lies halfway between the first entries 40 and 100 of the record's
		// sets.
		assertEquals("RSSI average", 70, ((int[]) chart("data"))[0]);

		Spinner record = (Spinner) log.findViewById(R.id.afterFlightRecord);
		// The spinner is disabled in the light edition, yet setSelection still switches the
		// record, and the 9 loaded for record 5 shows as 9x.
		assertFalse("one record in the light edition", record.isEnabled());
		receiver.setRecord(0, 5, 8, 9, values(0));
		receiver.setRecord(1, 5, 8, 9, values(0));
		record.setSelection(5);
		until(3000, () -> "9x".equals(text(R.id.SignalLostRx)));
	}

	@Test
	public void landscapeLeavesTheChartAlone() throws Exception {
		openLog();
		int[] rows = { R.id.RelativeLayout01, R.id.LinearLayout01, R.id.LinearLayout02, R.id.LinearLayout03 };
		// A copy of the current configuration, so only the orientation differs.
		Configuration landscape = new Configuration(log.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers("land");
		controller.configurationChange(landscape);
		// The same activity object after the change shows that the screen handles the rotation
		// itself instead of being recreated.
		assertTrue("not recreated", controller.get() == log);
		for (int id : rows) {
			assertEquals(View.GONE, log.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, log.findViewById(R.id.afterflightChart1).getVisibility());
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		RuntimeEnvironment.setQualifiers("port");
		controller.configurationChange(portrait);
		for (int id : rows) {
			assertEquals(View.VISIBLE, log.findViewById(id).getVisibility());
		}
	}

	private String save(int choice) {
		// Menu item 0 opens the save choices; choice 1 saves CSV and choice 0 saves PNG.
		shadowOf(log).clickMenuItem(0);
		Phone.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		Phone.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void savesTheRecordAsCsvAndImage() throws Exception {
		openLog();
		assertEquals(log.getString(R.string.DataExport_Not_Available), save(1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String csv = save(1).replaceFirst("^Saved as ", "");
		// The file name is twelve digits followed by the record number and the mode, here Rec 0
		// BATT.
		assertTrue(csv, csv.matches("\\d{12} Rec 0 BATT\\.csv"));
		String written = new String(Files.readAllBytes(new File(PersistUtil.CSV_DESTINATION, csv).toPath()));
		assertTrue(written, written.contains(";min;max;avg\n"));
		// Rows are separated by semicolons, use decimal commas, and run from 20 min down to 0 min.
		assertTrue(written, written.contains("20 min;4,21;4,92;4,56;\n") && written.endsWith("0 min;3,47;4,18;3,82;\n"));
		String png = save(0).replaceFirst("^Saved as ", "");
		assertTrue(png, png.matches("\\d{12} Rec 0 BATT\\.png"));
		byte[] image = Files.readAllBytes(new File(PersistUtil.PNG_DESTINATION, png).toPath());
		// Bytes 1 to 3 of a PNG file spell PNG, as its signature requires.
		assertEquals("PNG", new String(Arrays.copyOfRange(image, 1, 4)));
	}

	private static MotionEvent event(int action, float... xy) {
		// xy holds one x, y pair per pointer; a trailing odd value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Spreads two fingers from 40 to 80 pixels apart in the chart's middle. */
	private static void zoomTwiceAsClose(View chart) {
		int w = chart.getWidth();
		int h = chart.getHeight();
		chart.onTouchEvent(event(MotionEvent.ACTION_DOWN, w / 2 - 20, h / 2));
		// The pointer index 1 shifted into the action marks the second finger going down.
		chart.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				w / 2 - 20, h / 2, w / 2 + 20, h / 2));
		// The fingers move from 40 to 80 pixels apart, twice the distance, which should halve the
		// span shown.
		chart.onTouchEvent(event(MotionEvent.ACTION_MOVE, w / 2 - 40, h / 2, w / 2 + 40, h / 2));
		chart.onTouchEvent(event(MotionEvent.ACTION_UP, w / 2 - 40, h / 2));
	}

	@Test
	public void twoFingersZoomAndOneDragsWithinTheChart() throws Exception {
		openLog();
		View chart = log.findViewById(R.id.afterflightChart1);
		assertEquals(0f, (float) chart("fromX"), 0.01f);
		assertEquals(64f, (float) chart("toX"), 0.01f);
		int w = chart.getWidth();
		zoomTwiceAsClose(chart);
		float from = (float) chart("fromX");
		float to = (float) chart("toX");
		// A 64-point chart zoomed twice as close shows 32 points.
		assertEquals("twice as close", 32f, to - from, 0.5f);

		chart.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// Dragging a whole width would pass the end of the data, so toX stops at 64 while the
		// 32-point span stays.
		chart.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100 + w, 100));
		chart.onTouchEvent(event(MotionEvent.ACTION_UP, 100 + w, 100));
		assertEquals("dragged to the end of the data", 64f, (float) chart("toX"), 0.5f);
		assertEquals(32f, (float) chart("toX") - (float) chart("fromX"), 0.5f);
	}

	@Test
	public void dataOfAnotherLengthOrTopValueGetsItsWholeRange() throws Exception {
		openLog();
		ChartView chart = (ChartView) log.findViewById(R.id.afterflightChart1);
		int[] shorter = Arrays.copyOf(values(0), 39);
		// New data resets the range: 39 values give toX 39 and a top value of 100 gives toY 100.
		chart.setData(shorter, shorter, shorter, 100);
		assertEquals(39f, (float) chart("toX"), 0.01f);
		assertEquals(100f, (float) chart("toY"), 0.01f);
		chart.createBitmap(320, 240);
		int[] longer = new int[128];
		chart.setData(longer, longer, longer, 255);
		// With 128 values, zooming twice as close leaves 64, half the new length.
		zoomTwiceAsClose(chart);
		assertEquals("half of the new length", 64f, (float) chart("toX") - (float) chart("fromX"), 0.5f);
	}
}
