package com.welsaza.actreceiver.activities.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.WithReceiver;
import com.welsaza.actreceiver.comm.MultiplexSensor;
import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SensorTest extends WithReceiver {

	/**
	 * Controller of the list screen, set by showList and torn down in leaveList; leaveList skips
	 * it while it is null, as when a test fails before the list is shown.
	 */
	private ActivityController<? extends Activity> screen;
	private SensorListActivity list;

	/** Leaving the list forgets its sensors, as the app does. */
	@After
	public void leaveList() throws Exception {
		receiver.close();
		Phone.idle();
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	private void openList() throws Exception {
		connect(ReceiverStandIn.Mode.TELEMETRY);
		receiver.setSensor(50, 2, MultiplexSensor.Type.TEMPERATUR, 250, false);
		showList();
	}

	private void showList() throws Exception {
		// quiet while the screen is built, so each report finds the sensors of the last one
		receiver.silent = true;
		Phone.tap(splash, R.id.splashcreen_telemetrie);
		screen = Phone.startedBy(shadowOf(splash).getNextStartedActivity());
		list = (SensorListActivity) screen.get();
		receiver.silent = false;
		until(3000, () -> list.getSensorCount() == 3);
	}

	private String row(int position, int id) {
		return ((TextView) rowView(position).findViewById(id)).getText().toString();
	}

	private View rowView(int position) {
		// The ListView is the first child of the content pane.
		ListView rows = (ListView) ((android.view.ViewGroup) list.findViewById(R.id.main_contentpane)).getChildAt(0);
		// With no convertView the adapter builds a new row on each call, so the text and colour
		// read are current and never those of a recycled view.
		return rows.getAdapter().getView(position, null, rows);
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheSensorsInOrderOfTheirNumber() throws Exception {
		openList();
		// Rows follow the sensor number: voltage (number 0), then signal (number 1), then
		// temperature (number 2).
		assertEquals("E-Akku", row(0, R.id.label));
		assertEquals("5.2V", row(0, R.id.value));
		assertEquals("Voltage -60.0V - 60.0V", row(0, R.id.descr));
		assertEquals("E-RSSI", row(1, R.id.label));
		assertEquals("90%", row(1, R.id.value));
		assertEquals("Temperature", row(2, R.id.label));
		assertEquals("light edition", "-.-", row(2, R.id.value));
		// The voltage and signal readings are also shown in the header texts; these are awaited
		// rather than read at once.
		until(3000, () -> "5.2V".equals(text(list, R.id.main_bat_txt)) && "90%".equals(text(list, R.id.main_RSSI_txt)));
	}

	@Test
	public void aValueAtItsLimitTurnsRedAndBeepsUntilItIsBack() throws Exception {
		// ShadowMediaPlayer has to know a data source before it plays it; the beep gets the
		// longest possible duration and no preparation delay, so it is still playing when checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.welsaza.actreceiverLight/" + R.raw.beep),
				new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		openList();
		// A lower limit of 52 for sensor 0, whose value 52 shows as 5.2V, puts the reading exactly
		// at its limit and raises the alarm; later a value of 53 lies above it and clears the
		// alarm.
		list.getSharedPreferences("sensor.config", 0).edit().putInt("min.thresehold.0", 52).commit();
		until(3000, () -> AbstractSensorActivity.beeper != null);
		// Kept in a local so the player can still be checked after the screen that started it is
		// destroyed.
		MediaPlayer beeper = AbstractSensorActivity.beeper;
		assertTrue(beeper.isPlaying());
		assertTrue(beeper.isLooping());
		until(3000, () -> ((TextView) rowView(0).findViewById(R.id.value)).getCurrentTextColor() == Color.RED);
		// leaving the list during the alarm and opening it again must not leave a stale alarm behind
		screen.pause().stop().destroy();
		assertFalse(beeper.isPlaying());
		// The stored limit still holds and the value is still 52, so the reopened list starts a
		// new alarm with a new player.
		showList();
		until(3000, () -> AbstractSensorActivity.beeper != null);
		beeper = AbstractSensorActivity.beeper;
		// Raising sensor 0 to 53 brings it back within its limit, so beeper turns null, the player
		// stops and the row returns to white.
		receiver.setSensor(48, 0, MultiplexSensor.Type.SPANNUNG, 53, false);
		until(3000, () -> AbstractSensorActivity.beeper == null);
		assertFalse(beeper.isPlaying());
		assertEquals(Color.WHITE, ((TextView) rowView(0).findViewById(R.id.value)).getCurrentTextColor());
	}

	/**
	 * Calls the list's context-menu handler directly, with a menu item whose info names the row at
	 * position. Item 0 opens the details and item 1 the label dialog. The result is whatever
	 * onContextItemSelected returns.
	 */
	private boolean longPress(int itemId, final int position) {
		return list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override public ContextMenu.ContextMenuInfo getMenuInfo() {
				// There is no target view, and the position also serves as the row id.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	private void setLabel(int position, String label) {
		longPress(1, position);
		// The label dialog's view is an EditText; OK stores what is typed there.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(label);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	@Test
	public void aLongPressShowsTheSensorOrSetsItsLabel() throws Exception {
		openList();
		setLabel(2, "Motor");
		assertEquals("Motor", row(2, R.id.label));
		// A label made only of blanks is ignored, so the earlier label "Motor" stays.
		setLabel(2, "   ");
		assertEquals("Motor", row(2, R.id.label));
		assertTrue(longPress(0, 2));
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(SensorDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen receives the row position as EXTRA_SENSOR_INDEX.
		assertEquals(2, details.getIntExtra(SensorDetailsActivity.EXTRA_SENSOR_INDEX, -1));
	}

	private SensorDetailsActivity details(int position) throws Exception {
		openList();
		// Only the position is used; the parent and the view are null.
		list.onItemClick(null, null, position, 0);
		return (SensorDetailsActivity) Phone.startedBy(shadowOf(list).getNextStartedActivity()).get();
	}

	private static MotionEvent touch(int action, long time, float x) {
		// Down time and event time are the same, y stays at 200 and no meta keys are set, so only
		// x moves during a swipe.
		return MotionEvent.obtain(time, time, action, x, 200, 0);
	}

	@Test
	public void detailsWrapRoundAndFollowTheShownSensor() throws Exception {
		final SensorDetailsActivity details = details(0);
		assertEquals("E-Akku", text(details, R.id.SensorTitle));
		assertEquals("5.2", text(details, R.id.SensorValue));
		assertEquals("V", text(details, R.id.SensorUnit));
		assertEquals("-", text(details, R.id.alarmMin));
		assertEquals("-", text(details, R.id.alarmMax));
		// Going back from the first sensor wraps round to the last one, temperature at index 2;
		// forward twice then goes 2 → 0 → 1.
		details.findViewById(R.id.buttonZurueck).performClick();
		assertEquals("Temperature", text(details, R.id.SensorTitle));
		details.findViewById(R.id.buttonVor).performClick();
		details.findViewById(R.id.buttonVor).performClick();
		assertEquals("E-RSSI", text(details, R.id.SensorTitle));
		// A new signal value for sensor 1 has to reach the details screen while it stays open.
		receiver.setSensor(49, 1, MultiplexSensor.Type.LINK_QUERY_INDICATOR, 75, false);
		until(3000, () -> "75".equals(text(details, R.id.SensorValue)));

		long t = SystemClock.uptimeMillis();
		// x falls from 400 to 100 within 30 ms, a leftward swipe, which moves from index 1 to
		// index 2.
		details.onTouchEvent(touch(MotionEvent.ACTION_DOWN, t, 400));
		details.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 10, 300));
		details.onTouchEvent(touch(MotionEvent.ACTION_MOVE, t + 20, 150));
		details.onTouchEvent(touch(MotionEvent.ACTION_UP, t + 30, 100));
		assertEquals("a leftward swipe shows the next", "Temperature", text(details, R.id.SensorTitle));
	}

	private AlertDialog limitDialog(SensorDetailsActivity details, int id) {
		details.findViewById(id).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void limitsAreStoredOnOkAndRemovedWhenUnchecked() throws Exception {
		SensorDetailsActivity details = details(0);
		AlertDialog dialog = limitDialog(details, R.id.alarmMin);
		View content = shadowOf(dialog).getView();
		assertEquals("-", ((TextView) content.findViewById(R.id.cur)).getText().toString());
		// With no limit set, the slider stays off until the checkbox enables it.
		assertFalse(content.findViewById(R.id.slider).isEnabled());
		content.findViewById(R.id.checkBox1).performClick();
		// Two steps up and one down leave one step of 0.1V above the range's lower end of -60.0V,
		// which gives -59.9V.
		content.findViewById(R.id.nxt).performClick();
		content.findViewById(R.id.nxt).performClick();
		content.findViewById(R.id.prv).performClick();
		assertEquals("-59.9V", ((TextView) content.findViewById(R.id.cur)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("-59.9V", text(details, R.id.alarmMin));

		dialog = limitDialog(details, R.id.alarmMin);
		shadowOf(dialog).getView().findViewById(R.id.nxt).performClick();
		// Cancel drops the extra step, so the stored limit stays at -59.9V.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals("-59.9V", text(details, R.id.alarmMin));

		dialog = limitDialog(details, R.id.alarmMin);
		((CheckBox) shadowOf(dialog).getView().findViewById(R.id.checkBox1)).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("-", text(details, R.id.alarmMin));
		// getInt falls back to the default Integer.MIN_VALUE that is passed, so no other value is
		// stored under the key.
		assertEquals(Integer.MIN_VALUE, details.getSharedPreferences("sensor.config", 0).getInt("min.thresehold.0", Integer.MIN_VALUE));
	}

	@Test
	public void aLimitIsForTheShownSensorAfterAnotherIsInsertedBeforeIt() throws Exception {
		connect(ReceiverStandIn.Mode.TELEMETRY);
		// Temperature is number 9 here, so the rows are sensors 0, 1 and 9, and position 2 is
		// sensor 9.
		receiver.setSensor(50, 9, MultiplexSensor.Type.TEMPERATUR, 250, false);
		showList();
		list.onItemClick(null, null, 2, 0);
		// The list is paused, as it would be when the details screen covers it.
		screen.pause();
		final SensorDetailsActivity details = (SensorDetailsActivity) Phone.startedBy(shadowOf(list).getNextStartedActivity()).get();
		// Number 5 sorts between 1 and 9, so sensor 9 moves from index 2 to index 3 while its
		// details are shown. The limit must still be stored under key 9 and not for the sensor
		// that now sits at the old index.
		receiver.setSensor(51, 5, MultiplexSensor.Type.STROM, 10, false);
		until(3000, () -> details.getSensorCount() == 4);
		AlertDialog dialog = limitDialog(details, R.id.alarmMin);
		shadowOf(dialog).getView().findViewById(R.id.checkBox1).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(details.getSharedPreferences("sensor.config", 0).contains("min.thresehold.9"));
	}
}
