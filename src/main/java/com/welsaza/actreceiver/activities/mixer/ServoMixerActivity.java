/*
 * Edits one receiver servo's settings: four mixers (each with enable, source and up/down rates),
 * the servo's travel limits and its up/down delays. Picking a servo only sends a request; the
 * reply reaches ServoMixerCommandListener, moves to the UI thread and is written into views and
 * fields by setData. Edits are collected from those views and fields, sent as a restore command,
 * and a successful acknowledgement requests the data again so the screen shows what the receiver
 * stored. Settings can also be saved to storage and loaded back through PersistUtil.
 */
package com.welsaza.actreceiver.activities.mixer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welsaza.actreceiver.AbstractMainActivity;
import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.ServoSignalActivity;
import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.actreceiver.comm.BitOps;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.io.PersistUtil;

import java.io.IOException;

/**
 * The activity itself listens only to the servo source spinner; each mixer's spinners get their
 * own listener in initUI.
 */
public class ServoMixerActivity extends AbstractMainActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * The extra holds a zero-based channel, while servoNr counts from 1.
	 */
	public static final String KEY_SERVO_CHANNEL = "channel";

	private Spinner sourceSpinner;

	/**
	 * Row i holds mixer i's enable spinner, source spinner and rate button, in that order.
	 */
	private final View mixers[][] = new View[4][3];
	/**
	 * Row i holds mixer i's up rate and down rate as raw unsigned byte values (0..255), where
	 * 128..255 stand for negative signed bytes.
	 */
	private final int[][] mixerRates = new int[4][2];
	/**
	 * Each handler's expanded state follows the mixer's enable value whenever setData runs.
	 */
	private ExpandableHandler[] expanderHandlers = new ExpandableHandler[4];

	/**
	 * Raw 0..255 delay values; the delay dialog shows each as about value * 19.6 ms.
	 */
	int servoDownTravelRate;
	int servoUpTravelRate;
	/**
	 * The limits are byte pairs taken from the receiver reply. They are null until the first
	 * mixParamReply arrives, so the limit dialog and any send wait for that reply.
	 */
	int[] servoLowerLimit;
	int[] servoUpperLimit;

	/**
	 * One-based servo number in the range 1..servoCount.
	 */
	int servoNr = 0;
	int servoCount;

	private final int MENU_RESET_THIS = 0;
	private final int MENU_SERVO_LIMIT = 1;
	private final int MENU_SERVO_DELAY = 2;
	private final int MENU_EXPORT_CONFIG = 3;
	private final int MENU_IMPORT_CONFIG = 4;

	/**
	 * Set by a short tap on a mixer spinner and cleared by the next selection event on any mixer
	 * spinner, so selections made from code in setData do not send anything.
	 */
	boolean spinnerClicked = false;

	@Override
	public void onCreate(Bundle savedInstanceState, ViewGroup content) {
		final String[] servoChannels = getApplication().getResources().getStringArray(R.array.servoChannels);
		servoCount = servoChannels.length;

		super.getLayoutInflater().inflate(R.layout.servomixer, content);
		Intent intent = getIntent();
		int channel = intent.getIntExtra(KEY_SERVO_CHANNEL, 0);
		// For example, channel extra 0 becomes servo 1 and spinner position 0.
		servoNr = channel + 1;
		initUI();

		// When the spinner reports this selection, onItemSelected requests the servo's data from
		// the receiver.
		sourceSpinner.setSelection(servoNr - 1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		super.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void finish() {
		overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
		super.finish();
	}

	private void initUI() {
		sourceSpinner = (Spinner) findViewById(R.id.servomixerSource);
		sourceSpinner.setOnItemSelectedListener(this);

		Button prev, next;
		prev = (Button) findViewById(R.id.mixerPrevious);
		next = (Button) findViewById(R.id.mixerNext);

		View.OnClickListener switchServoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps around: for example, with servoCount 8, previous from servo 1 gives 8 and
				// next from 8 gives 1.
				int curServo = servoNr;
				switch (v.getId()) {

					case R.id.mixerPrevious:
						servoNr = (curServo == 1 ? servoCount : curServo - 1);
						break;

					case R.id.mixerNext:
						servoNr = (curServo == servoCount ? 1 : curServo + 1);
						break;
				}
				// Only a request goes out here; the views and the source spinner change when
				// mixParamReply arrives.
				reloadData();
			}
		};

		prev.setOnClickListener(switchServoListener);
		next.setOnClickListener(switchServoListener);

		// This local array of the four mixer panels hides the two-level field of the same name, so
		// the field is reached through this.mixers below.
		View mixers[] = new View[4];

		mixers[0] = findViewById(R.id.mixer1);
		mixers[1] = findViewById(R.id.mixer2);
		mixers[2] = findViewById(R.id.mixer3);
		mixers[3] = findViewById(R.id.mixer4);
		for (int i = 0; i < mixers.length; i++) {
			final View mixer = mixers[i];
			final int mixerID = i;

			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the title or expander toggles enable: any nonzero position goes to
					// 0, and 0 goes to 1. The change is sent at once; the panel expands or
					// collapses only when the receiver's reply reaches setData.
					Spinner spinner = (Spinner) ServoMixerActivity.this.mixers[mixerID][0];
					int cur = spinner.getSelectedItemPosition();
					if (cur != 0) {
						spinner.setSelection(0);
					}
					else {
						spinner.setSelection(1);
					}
					sendData();
				}
			};

			View expander = mixer.findViewById(R.id.expandableButton);
			View expandable = mixer.findViewById(R.id.expandableContent);
			ExpandableHandler h = new ExpandableHandler(this, expander, expandable, false);
			expanderHandlers[i] = h;
			expander.setOnClickListener(clickListener);
			TextView label = (TextView) mixer.findViewById(R.id.expandableTitle);
			// Appends the one-based mixer number to the layout's title text.
			label.setText(label.getText().toString() + (i + 1));
			label.setOnClickListener(clickListener);

			View[] items = this.mixers[i];
			items[0] = mixer.findViewById(R.id.servomixeritemEnable);
			items[1] = mixer.findViewById(R.id.servomixeritemSource);
			items[2] = mixer.findViewById(R.id.servomixeritemUpDownRate);

			AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Only a selection that follows a tap is sent; the flag is cleared either way,
					// so one tap allows one send.
					if (spinnerClicked) {
						// servoNr is taken again from the source spinner, so the change goes to
						// the servo shown there.
						servoNr = sourceSpinner.getSelectedItemPosition() + 1;
						sendData();
					}
					spinnerClicked = false;
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			};

			View.OnTouchListener onTouchListener = new View.OnTouchListener() {
				float x, y;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							x = event.getX();
							y = event.getY();
							break;
						case MotionEvent.ACTION_UP:
							float xDiff = Math.abs(event.getX() - x);
							float yDiff = Math.abs(event.getY() - y);

							// A finger that moves 30 pixels or more on either axis between down
							// and up does not count as a tap.
							final float MAX_DIFF = 30; 
							if (xDiff < MAX_DIFF && yDiff < MAX_DIFF) {
								spinnerClicked = true;
							}
							break;
						default:
							break;
					}
					// Returns false so the spinner still gets the touch and opens its list.
					return false;
				}
			};

			((Spinner) items[0]).setOnItemSelectedListener(listener);
			((Spinner) items[1]).setOnItemSelectedListener(listener);
			items[0].setOnTouchListener(onTouchListener);
			items[1].setOnTouchListener(onTouchListener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_RESET_THIS, 0, R.string.mixer_reset_this).setIcon(R.drawable.icon_reset);
		menu.add(0, MENU_SERVO_LIMIT, 0, R.string.mixer_set_limit).setIcon(R.drawable.icon_limit);
		menu.add(0, MENU_SERVO_DELAY, 0, R.string.mixer_set_delay).setIcon(R.drawable.icon_delay);
		MenuItem mImport = menu.add(0, MENU_IMPORT_CONFIG, 0, R.string.importConfig).setIcon(R.drawable.icon_load);
		MenuItem mExport = menu.add(0, MENU_EXPORT_CONFIG, 0, R.string.exportConfig)
				.setIcon(android.R.drawable.ic_menu_save);

		// In the light version the import and export items stay in the menu but are disabled.
		boolean lightVersion = ServoSignalActivity.isLightVersion(this);
		mImport.setEnabled(!lightVersion);
		mExport.setEnabled(!lightVersion);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class is called first, but its result is ignored; only the ids below return
		// true.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case MENU_RESET_THIS:
				resetServo(servoNr, this);
				return true;
			case MENU_SERVO_LIMIT:
				showServoLimitDialog();
				return true;
			case MENU_SERVO_DELAY:
				showServoDelayDialog();
				return true;
			case MENU_EXPORT_CONFIG:
				showExportConfigDialog();
				return true;
			case MENU_IMPORT_CONFIG:
				showExportedConfigurations();
				return true;
		}
		return false;
	}

	/**
	 * The sliders run from 0 to 255, with 128 as 0%. The stored byte is shifted by 128 for
	 * display: stored 224 (signed -32) becomes slider 96, shown as (96-128)*100/127 = -25%; stored
	 * 32 becomes 160, shown as 25%.
	 */
	private void showMixerDownRate(final int viewID) {
		View view = getLayoutInflater().inflate(R.layout.two_slider_panel, null);

		Spinner mixerSourceSpinner = (Spinner) mixers[viewID][1];
		String spinnerText = mixerSourceSpinner.getSelectedItem().toString();
		// With a FIX source only the up-rate slider is set up, matching the single value shown on
		// the rate button.
		final boolean FIX = spinnerText.equals("FIX");

		Formatable formatable = new Formatable() {
			public String format(int value) {
				int percentage = (value - 128) * 100 / 127;
				return percentage + "%";
			}
		};
		final ExtendedSliderHandler handler = new ExtendedSliderHandler(view, formatable);
		int up = mixerRates[viewID][0];
		int dn = mixerRates[viewID][1];
		if (up < 128) {
			up = up + 128;
		}
		else {
			up = up - 128;
		}
		if (dn < 128) {
			dn = dn + 128;
		}
		else {
			dn = dn - 128;
		}

		handler.setFirstSlider(R.string.mixer_set_uprate, 0, 255, up);
		if (!FIX) {
			handler.setSecondSlider(R.string.mixer_set_downrate, 0, 255, dn);
		}

		Button reverseButton = (Button) view.findViewById(R.id.SpecialAction);
		reverseButton.setVisibility(View.VISIBLE);
		reverseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.reverse();
			}
		});

		DialogInterface.OnClickListener positiveActionListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reverses the display shift: slider 96 gives -32, then +256 gives stored 224
				// again, so slider 128 maps back to 0.
				int upRate = handler.getFirstProgress() - 128;
				int dnRate = handler.getSecondProgress() - 128;
				if (upRate < 0) {
					upRate = upRate + 256;
				}
				if (dnRate < 0) {
					dnRate = dnRate + 256;
				}
				mixerRates[viewID][0] = upRate;
				mixerRates[viewID][1] = dnRate;
				sendData();
			}
		};
		AlertDialog d = new AlertDialog.Builder(this).setTitle(R.string.mixer_servo_Rates)
				.setPositiveButton(R.string.OK, positiveActionListener).setNegativeButton(R.string.CANCEL, null)
				.create();
		d.setView(view);
		d.show();
	}

	/**
	 * Runs on the UI thread for each reply, replacing the cached limits, delays and rates with the
	 * receiver's values.
	 */
	private void setData(int servoCh, int[] upperLimit, int lowerLimit[], int[] mix1, int[] mix2, int[] mix3,
			int[] mix4, int upTravelRate, int downTravelRate) {
		servoNr = servoCh;
		sourceSpinner.setSelection(servoCh - 1);

		servoUpperLimit = upperLimit;
		servoLowerLimit = lowerLimit;
		servoUpTravelRate = upTravelRate;
		servoDownTravelRate = downTravelRate;

		int[][] mixerData = new int[4][];
		mixerData[0] = mix1;
		mixerData[1] = mix2;
		mixerData[2] = mix3;
		mixerData[3] = mix4;

		for (int i = 0; i < mixerData.length; i++) {
			int[] data = mixerData[i];
			View views[] = mixers[i];

			// Enable
			int enable = data[0];
			Spinner enableSpinner = (Spinner) views[0];
			enableSpinner.setSelection(enable);

			// Mixer source
			int source = data[1];
			Spinner sourceSpinner = (Spinner) views[1];
			sourceSpinner.setSelection(source);

			// Up and down rates
			final int mixerID = i;
			// Reads the text after setSelection, so the FIX check uses the source just received.
			String spinnerText = sourceSpinner.getSelectedItem().toString();
			boolean FIX = spinnerText.equals("FIX");

			mixerRates[i][0] = data[2];
			mixerRates[i][1] = data[3];

			Button upDownRate = (Button) views[2];

			// Puts a gap between the up and down percentages on one button label; a FIX source
			// shows only the up rate.
			String space = "          ";
			String text;

			if (FIX) {
				text = percentageOf(data[2]) + "%" + space;
			}
			else {
				text = percentageOf(data[2]) + "%" + space + percentageOf(data[3]) + "%";
			}
			upDownRate.setText(text);
			// A new listener is set on every reply and keeps this mixer's index.
			upDownRate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMixerDownRate(mixerID);
				}
			});

			expanderHandlers[i].setExpanded(enable != 0);
		}
	}

	/**
	 * Sending needs the limits, which exist only after a reply, so edits made before then show a
	 * failure toast.
	 */
	private void sendData() {
		if (servoUpperLimit == null) {
			showToastAndVibrate(R.string.mixer_changes_failed);
			return;
		}
		int[][] mix = new int[4][];
		for (int i = 0; i < 4; i++) {
			// Enable and source are sent as spinner positions, matching how setData selects them.
			int enable = ((Spinner) mixers[i][0]).getSelectedItemPosition();
			int source = ((Spinner) mixers[i][1]).getSelectedItemPosition();
			int up = mixerRates[i][0];
			int dn = mixerRates[i][1];
			mix[i] = new int[] { enable, source, up, dn };
		}

		sendData(servoNr, servoUpperLimit, servoLowerLimit, mix[0], mix[1], mix[2], mix[3], servoUpTravelRate,
				servoDownTravelRate);
	}

	/**
	 * The result shows up only when acknRXComMixParamRestore runs; an IOException here just shows
	 * the failure toast.
	 */
	private void sendData(int servoNr, int[] servoUpperLimit, int[] servoLowerLimit, int[] mix0, int[] mix1,
			int[] mix2, int[] mix3, int servoUpTravelRate, int servoDownTravelRate) {

		try {
			// The screen changes only when the acknowledgement arrives; a failed send says so.
			ActReceiverConnection.instance().getCommandSender()
					.rxComMixParamRestore(100, 100, servoNr, servoUpperLimit, servoLowerLimit, mix0, mix1, mix2, mix3,
							servoUpTravelRate, servoDownTravelRate);
		} catch (IOException e1) {
			showToastAndVibrate(R.string.mixer_changes_failed);
		}
	}

	private int percentageOf(int value) {
		// The cast reads 128..255 as negative signed bytes: 224 becomes -32, giving -3200/127 =
		// -25; 127 gives 100; 128 gives -128*100/127 = -100, because integer division truncates
		// toward zero.
		int percentage = (byte) value * 100 / 127;
		return percentage;
	}

	@Override
	public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
		// This also runs when setData moves the source spinner, and it requests the selected servo
		// again.
		servoNr = sourceSpinner.getSelectedItemPosition() + 1;
		reloadData();
	}

	/**
	 * A failed request is ignored, so the screen keeps its old values without any notice.
	 */
	private void reloadData() {
		try {
			ActReceiverConnection.instance().getCommandSender().rxComMixParamReq(servoNr);
		} catch (IOException e) {
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> av) {
	}

	/**
	 * Asks for confirmation first; only the positive button goes on to reset.
	 */
	public void resetServo(final int servo, final Context context) {
		showYesNoDialog(R.string.mixer_reset_this, R.string.mixer_reset_asking, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_resetServo(servo, context);
			}
		}, context);
	}

	private static void showYesNoDialog(int titleResID, int messageResID, DialogInterface.OnClickListener l,
			Context context) {
		AlertDialog d = new AlertDialog.Builder(context).setTitle(titleResID).setMessage(messageResID)
				.setIcon(android.R.drawable.ic_menu_help).setNegativeButton(R.string.NO, null)
				.setPositiveButton(R.string.YES, l).create();
		d.show();
	}

	/**
	 * Sends the default configuration for the servo but leaves the cached fields and views alone;
	 * they refresh through the acknowledgement, which reloads the data.
	 */
	private void _resetServo(final int servo, final Context context) {
		ServoConfiguration c = ServoConfiguration.getDefaultConfiguration(servo);

		try {
			ActReceiverConnection.instance().getCommandSender()
					.rxComMixParamRestore(0, 0, servo, c.upperLimit, c.lowerLimit, c.mix1, c.mix2, c.mix3, c.mix4,
							c.upTravelRate, c.downTravelRate);
			try {
				// The pause runs on the thread that called this, which is the dialog's click
				// thread; an interruption just ends the pause early.
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		} catch (IOException e1) {
			showToastAndVibrate(R.string.mixer_changes_failed);
		}
	}

	private void showServoDelayDialog() {
		View view = getLayoutInflater().inflate(R.layout.two_slider_panel, null);

		Formatable formatable = new Formatable() {
			public String format(int value) {
				// Adds 0.5 before the int cast to round: 1 shows 20ms and 255 shows 5000ms.
				String s = String.valueOf((int) (0.5F + value * 19.6078F));
				return s + "ms";
			}
		};
		final ExtendedSliderHandler handler = new ExtendedSliderHandler(view, formatable);

		handler.setFirstSlider(R.string.mixer_servodelay_up, 0, 255, servoUpTravelRate);
		handler.setSecondSlider(R.string.mixer_servodelay_down, 0, 255, servoDownTravelRate);

		DialogInterface.OnClickListener positiveActionListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The raw slider positions are stored and sent as they are.
				servoUpTravelRate = handler.getFirstProgress();
				servoDownTravelRate = handler.getSecondProgress();

				sendData();
			}
		};

		AlertDialog d = new AlertDialog.Builder(this).setTitle(R.string.mixer_servo_Delay)
				.setPositiveButton(R.string.OK, positiveActionListener).setNegativeButton(R.string.CANCEL, null)
				.create();
		d.setView(view);
		d.show();
	}

	private void showServoLimitDialog() {
		// Before the first reply there are no limits to show, so the menu item does nothing.
		if (servoUpperLimit == null) {
			return;
		}
		// Slider range 0x228F..0x5F0A is shown as 800..2200

		final int minLimit = BitOps.to16Bit(0x22, 0x8F);
		final int maxLimit = BitOps.to16Bit(0x5F, 0x0A);

		// The span from 0x228F to 0x5F0A is 15483, the same divisor the formatter uses, so slider
		// 0 reads 800 and the top of the slider reads 2200.
		final int steps = (maxLimit - minLimit);

		final int upperLimit = BitOps.to16Bit(servoUpperLimit[0], servoUpperLimit[1]);
		final int lowerLimit = BitOps.to16Bit(servoLowerLimit[0], servoLowerLimit[1]);

		View view = getLayoutInflater().inflate(R.layout.two_slider_panel, null);

		Formatable formatable = new Formatable() {
			public String format(int value) {
				// The division is done on ints before the 0.5 is added, so the result is
				// truncated: 7741 gives 10837400/15483 = 699, shown as 1499. The largest product,
				// 1400*15483, fits in an int.
				int v = (int) (0.5 + 1400 * value / 15483) + 800;
				return v + " msec";
			}
		};

		final ExtendedSliderHandler handler = new ExtendedSliderHandler(view, formatable);
		handler.setFirstAlwaysHigher();
		handler.setStep(11);

		// Slider positions are offsets above minLimit and are converted back into byte pairs on
		// OK.
		handler.setFirstSlider(R.string.mixer_servolimit_high, 0, steps, upperLimit - minLimit);
		handler.setSecondSlider(R.string.mixer_servolimit_low, 0, steps, lowerLimit - minLimit);

		DialogInterface.OnClickListener positiveActionListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				servoUpperLimit = BitOps.toBytesFrom16Bit(handler.getFirstProgress() + minLimit);
				servoLowerLimit = BitOps.toBytesFrom16Bit(handler.getSecondProgress() + minLimit);
				sendData();
			}
		};

		AlertDialog d = new AlertDialog.Builder(this).setTitle(R.string.mixer_servo_Limit)
				.setPositiveButton(R.string.OK, positiveActionListener).setNegativeButton(R.string.CANCEL, null)
				.create();
		d.setView(view);
		d.show();

	}

	/**
	 * Handed to the base class through getCommandListener.
	 */
	private final ServoMixerCommandListener listener = new ServoMixerCommandListener();

	class ServoMixerCommandListener extends CommandAdapter {

		@Override
		public void acknRXComMixParamRestore(final int servoCh) {
			Log.e("AckNack", "kam an");
			// Views may only be touched on the UI thread, so the work is posted there.
			runOnUiThread(new Runnable() {
				public void run() {
					// A channel of 0 or less in the acknowledgement counts as a failure.
					boolean changesApplyed = (servoCh > 0);
					int messageId = (changesApplyed) ? R.string.mixer_changes_applied : R.string.mixer_changes_failed;
					showToastAndVibrate(messageId);
					if (changesApplyed) {
						// Asking again brings the stored values back through mixParamReply.
						reloadData();
					}
				}
			});
		}

		@Override
		public void mixParamReply(final int servoCh, final int[] upperLimit, final int[] lowerLimit, final int[] mix1,
				final int[] mix2, final int[] mix3, final int[] mix4, final int upTravelRate, final int downTravelRate) {
			runOnUiThread(new Runnable() {
				public void run() {
					setData(servoCh, upperLimit, lowerLimit, mix1, mix2, mix3, mix4, upTravelRate, downTravelRate);
				}

			});
		}
	}

	@Override
	protected CommandListener getCommandListener() {
		return listener;
	}

	/**
	 * Checks that storage exists and can be written before asking for a file name.
	 */
	private void showExportConfigDialog() {
		if (!PersistUtil.isStorageAvailable()) {
			Toast.makeText(this, R.string.DataExport_Not_Available, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!PersistUtil.isStorageWritable()) {
			Toast.makeText(this, R.string.DataExport_Not_Writable, Toast.LENGTH_SHORT).show();
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.Export_Title);
		alert.setMessage(R.string.Export_Message);

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText(R.string.Export_DefaultValue);
		input.setSelectAllOnFocus(true);
		input.setSelected(true);
		alert.setView(input);

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String filename = input.getText().toString().trim();
				// A name that is empty or all whitespace is refused with a toast.
				if (filename.length() > 0) {
					exportConfiguration(filename);
				}
				else {
					Toast.makeText(ServoMixerActivity.this, R.string.Filename_Invalid, Toast.LENGTH_SHORT).show();
				}
			}
		});

		alert.setNegativeButton(android.R.string.cancel, null);

		AlertDialog alertDialog = alert.show();
		// Keeps the soft keyboard open so the name can be edited at once.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void exportConfiguration(String name) {
		// Builds the mixer arrays the same way sendData does, so a saved file matches what would
		// be sent.
		int[][] mix = new int[4][];
		for (int i = 0; i < 4; i++) {
			int enable = ((Spinner) mixers[i][0]).getSelectedItemPosition();
			int source = ((Spinner) mixers[i][1]).getSelectedItemPosition();
			int up = mixerRates[i][0];
			int dn = mixerRates[i][1];
			mix[i] = new int[] { enable, source, up, dn };
		}

		ServoConfiguration config = new ServoConfiguration(servoUpperLimit, servoLowerLimit, mix[0], mix[1], mix[2],
				mix[3], servoUpTravelRate, servoDownTravelRate);

		int result = PersistUtil.storeConfiguration(config, name, PersistUtil.ConfigType.Servo);
		String message = "";
		int resID;
		// Any result other than the PersistUtil codes leaves the message empty.
		switch (result) {
			case PersistUtil.CODE_OK:
				resID = R.string.export_Successfull;
				message = getResources().getString(resID);
				break;
			case PersistUtil.CODE_FAIL:
				resID = R.string.exportFailed;
				message = getResources().getString(resID);
				break;
			case PersistUtil.CODE_STORAGE_UNAVAILABLE:
				resID = R.string.DataExport_Not_Available;
				message = getResources().getString(resID);
				break;
			case PersistUtil.CODE_STORAGE_NOT_WRITABLE:
				resID = R.string.DataExport_Not_Writable;
				message = getResources().getString(resID);
				break;
		}

		// Shown even when the message is empty.
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void importConfiguration(String name) {
		ServoConfiguration cfg = (ServoConfiguration) PersistUtil.getConfiguration(name,
				PersistUtil.ConfigType.Servo);
		if (cfg == null) {
			Toast.makeText(this, R.string.import_Failed, Toast.LENGTH_SHORT).show();
		}
		else {
			// The loaded values go to the servo now selected, not the one they were saved from;
			// the views change only after the acknowledgement leads to a reload.
			sendData(servoNr, cfg.upperLimit, cfg.lowerLimit, cfg.mix1, cfg.mix2, cfg.mix3, cfg.mix4, cfg.upTravelRate,
					cfg.downTravelRate);
		}
	}

	private void showExportedConfigurations() {
		// Loading needs only storage that is present; whether it can be written is not checked.
		if (!PersistUtil.isStorageAvailable()) {
			Toast.makeText(this, R.string.DataExport_Not_Available, Toast.LENGTH_SHORT).show();
			return;
		}
		final String[] items = PersistUtil.getStoredConfigurations(PersistUtil.ConfigType.Servo);

		showDialog(items);
	}

	private void showDialog(final String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Import_Title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The tapped position indexes into the same names that were listed.
				importConfiguration(items[item]);
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}
}
