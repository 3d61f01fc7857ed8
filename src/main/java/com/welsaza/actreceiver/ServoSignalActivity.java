/*
 * Shows the live signal of each servo as a seek bar and hosts the mixer's reset, import and export
 * actions. While the activity is in the foreground a Timer asks the receiver for its status every
 * 200 ms. Replies come back through ServoSignalCommandListener, which maps each channel value to a
 * progress and updates the bars on the UI thread. Tapping a bar opens ServoMixerActivity for that
 * servo. Export runs a ServoMixExporter whose finished or failed callback stores the result under
 * the name kept in a field. Import hands a stored MixerConfiguration to a ServoMixImporter, and
 * reset sends each servo's default configuration from a background thread.
 */
package com.welsaza.actreceiver;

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
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsaza.actreceiver.activities.mixer.MixerConfiguration;
import com.welsaza.actreceiver.activities.mixer.ServoConfiguration;
import com.welsaza.actreceiver.activities.mixer.ServoMixerActivity;
import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.io.PersistUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows the RC Signal for each servo.
 *
 */
public class ServoSignalActivity extends AbstractMainActivity implements
		ServoMixExporterCallback {
	/**
	 * Period between status requests; the task is scheduled with no initial delay, so the first
	 * request goes out as soon as the timer starts.
	 */
	private final long REFRESHING_DELAY_MS = 200;
	/**
	 * Non-null only while polling runs; startTimer and stopTimer use null as the "not running"
	 * marker.
	 */
	private Timer refreshingTimer;
	private static final int MENU_RESET_ALL = 1;
	private static final int MENU_EXPORT_CONFIG = 2;
	private static final int MENU_IMPORT_CONFIG = 3;
	/**
	 * Factor used in the signal-to-progress mapping in ServoSignalCommandListener.
	 */
	private float scale = 9.112448e-05F;
	/**
	 * Transition used by the next onStart; push-left on the first start, switched to fade after
	 * it.
	 */
	private int anim_in = R.anim.push_left_in;
	private int anim_out = R.anim.push_left_out;

	private int servoCount;
	/**
	 * One seek bar per configured servo, indexed from 0 and filled by initUI.
	 */
	private SeekBar servoSpinners[];
	private final ServoSignalCommandListener listener = new ServoSignalCommandListener();

	/**
	 * The reply arrives off the UI thread, so the needed values are captured as finals and applied
	 * inside runOnUiThread.
	 */
	class ServoSignalCommandListener extends CommandAdapter {
		@Override
		public void showReceiverStatus(final int masterRSSI, int sensorTH,
				final int masterBat, int divRSSI, final int[] servoChannels,
				int servoActive, int decMode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStatus(masterBat, masterRSSI);
					// Only the first servoCount channels are shown, so the reply array must hold
					// at least that many entries.
					for (int i = 0; i < servoCount; i++) {
						// A channel equal to SERVO_MIN_SIGNAL gives scaled -100, status -100 and
						// progress 0; the int cast truncates toward zero, so scaled -99.6 becomes
						// -99 and progress 1.
						float scaled = 200.0F * (servoChannels[i] - SERVO_MIN_SIGNAL)
								* scale - 100;
						int status = (int) (scaled);
						setServoStatus(i, status + 100);
					}
				}
			});
		}
	}

	/**
	 * Export file name, set by exportConfiguration before the exporter starts and read in finished
	 * when the exporter reports its result.
	 */
	private String name = null;

	@Override
	protected CommandListener getCommandListener() {
		return listener;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState, ViewGroup content) {
		// The number of servos is the length of the servoChannels string array; the seek bar array
		// is sized from it before initUI fills it.
		String[] servoChannels = getApplication().getResources().getStringArray(R.array.servoChannels);
		servoCount = servoChannels.length;
		servoSpinners = new SeekBar[servoCount];
		View inf = getLayoutInflater().inflate(R.layout.servostatus, content);
		initUI((ViewGroup) inf);
		// onResume also calls startTimer; the null check there keeps a single timer running.
		startTimer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first start uses the push-left transition from the field initializers; later starts,
		// such as coming back from the mixer screen, fade instead.
		overridePendingTransition(anim_in, anim_out);
		anim_in = R.anim.fade_in;
		anim_out = R.anim.fade_out;
	}

	@Override
	public void finish() {
		super.finish();
		// Leaving slides to the right, mirroring the push-left entry.
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Normally a no-op, since onPause has already stopped and cleared the timer.
		stopTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the activity is hidden and onResume restarts it.
		stopTimer();
	}

	private void startTimer() {
		if (refreshingTimer == null) {
			// A cancelled java.util.Timer cannot schedule new tasks, so each start builds a new
			// Timer instead of reusing the old one.
			refreshingTimer = new Timer("ServoSignalRequestingThread");
			refreshingTimer.schedule(getRefreshingTask(), 0,
					REFRESHING_DELAY_MS);
		}
	}

	private void stopTimer() {
		if (refreshingTimer != null) {
			// cancel discards the scheduled task; clearing the field lets startTimer build a fresh
			// timer.
			refreshingTimer.cancel();
			refreshingTimer = null;
		}
	}

	private void initUI(ViewGroup root) {
		// Relies on R.id.Servo1 and the IDs after it being consecutive ints; seek++ walks them in
		// order, so servo i uses Servo1 + i.
		int seek = R.id.Servo1;
		for (int i = 0; i < servoCount; i++) {
			View servoLayout = root.findViewById(seek++);
			// Final copy of the loop index so the touch listener can use it.
			final int servoIndex = i;
			servoSpinners[i] = (SeekBar) servoLayout
					.findViewById(R.id.ServoStatus);
			servoSpinners[i].setOnTouchListener(new View.OnTouchListener() {

				private float startX;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getRawX();
						break;
					case MotionEvent.ACTION_UP:
						if (Math.abs(startX - event.getRawX()) < 15) {
							Intent i = new Intent(ServoSignalActivity.this,
									ServoMixerActivity.class);
							i.putExtra(ServoMixerActivity.KEY_SERVO_CHANNEL, servoIndex);
							startActivity(i);
						}
					default:
						break;
					}
					return true;
				}
			});
			((TextView) servoLayout.findViewById(R.id.ServoLabel)).setText("Servo " + (i + 1));
		}
		// Rows for servos past servoCount, up to ten, are hidden; this assumes the layout holds
		// ten servo rows and servoCount is at most ten.
		for (int i = servoCount; i < 10; i++) {
			View servoLayout = root.findViewById(seek++);
			SeekBar servoSpin = (SeekBar) servoLayout
					.findViewById(R.id.ServoStatus);
			servoSpin.setVisibility(View.GONE);
		}
	}

	private void setServoStatus(int servo, int status) {
		SeekBar servoSpinner = servoSpinners[servo];
		// No clamping here; SeekBar.setProgress keeps the value within the bar's own 0..max range.
		servoSpinner.setProgress(status);
	}

	/**
	 * Get a task that reqests repeatedly new data.
	 */
	private TimerTask getRefreshingTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// A failed request is dropped and the next tick 200 ms later sends another; the
				// reply arrives through the listener, not here.
				try {
					ActReceiverConnection.instance().getCommandSender()
							.genRxStatusReply();
				} catch (IOException e) {
				}
			}
		};
	}

	/**
	 * Populate options menu for configuration.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_RESET_ALL, 0, R.string.mixer_reset_all).setIcon(
				R.drawable.icon_reset_all);
		MenuItem mImport = menu
				.add(0, MENU_IMPORT_CONFIG, 0, R.string.Import_Mixer)
				.setIcon(R.drawable.icon_load);
		MenuItem mExport = menu
				.add(0, MENU_EXPORT_CONFIG, 0, R.string.Export_Mixer).setIcon(
						android.R.drawable.ic_menu_save);
		// Import and export stay in the menu but are disabled when the lightVersion resource reads
		// true.
		boolean lightVersion = isLightVersion(this);
		mImport.setEnabled(!lightVersion);
		mExport.setEnabled(!lightVersion);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; IDs handled here return true and unknown ones return
		// false.
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_IMPORT_CONFIG:
			this.showExportedConfigurations();
			break;
		case MENU_EXPORT_CONFIG:
			this.showExportDialog();
			break;
		case MENU_RESET_ALL:
			resetServos();
			break;
		default:
			return false;
		}
		return true;
	}

	private void showExportDialog() {
			// Storage is checked in order, available then writable; each failure shows its own
			// toast and no dialog opens.
			if (PersistUtil
					.isStorageAvailable() == false) {
				Toast.makeText(ServoSignalActivity.this,
						R.string.DataExport_Not_Available, Toast.LENGTH_SHORT).show();
			} else if (PersistUtil.isStorageWritable() == false) {
				Toast.makeText(ServoSignalActivity.this,
						R.string.DataExport_Not_Writable, Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle(R.string.Export_Mixer);
				alert.setMessage(R.string.Export_Message);

				// Set an EditText view to get user input 
				final EditText input = new EditText(this);
				input.setText(R.string.Export_MixerDefaultValue);
				input.setSelectAllOnFocus(true);
				input.setSelected(true);
				alert.setView(input);

				alert.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The name is trimmed, so a blank or all-space entry shows
								// Filename_Invalid instead of starting an export.
								String value = input.getText().toString().trim();
								if (value.length() > 0) {
									exportConfiguration(value);
								} else {
									Toast.makeText(
											ServoSignalActivity.this,
											R.string.Filename_Invalid,
											Toast.LENGTH_SHORT).show();
								}
							}
						});

				alert.setNegativeButton(android.R.string.cancel, null);
				AlertDialog alertDialog = alert.show();
				// The keyboard is shown at once because the dialog exists only to type a file
				// name.
				alertDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
	}
	
	@Override
	public void finished(final MixerConfiguration c) {
		// executing the save operation may not be in this thread.
		this.invokeLaterOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the name field, so it must still hold the name given when this export
				// started.
				PersistUtil.storeConfiguration(c, name, PersistUtil.ConfigType.Mixer);
				Toast.makeText(ServoSignalActivity.this,
						R.string.export_Successfull, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void failed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ServoSignalActivity.this,
						R.string.export_Failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void exportConfiguration(String name) {
		// and start the exporter ...
		// XXX: i should not set that dynamic
		this.name = name;
		ServoMixExporter e = new ServoMixExporter(this);
		e.start();
	}

	private void importConfiguration(String name) {
		// A null result means the stored configuration could not be loaded; the user gets
		// import_Failed and no importer starts.
		MixerConfiguration cfg = (MixerConfiguration) PersistUtil.getConfiguration(name, PersistUtil.ConfigType.Mixer);
		if(cfg == null) {
			Toast.makeText(ServoSignalActivity.this,
					R.string.import_Failed, Toast.LENGTH_SHORT).show();
			return;
		}
		// Both callbacks post their toast through runOnUiThread, so they work whatever thread the
		// importer calls them on.
		ServoMixImporter.Callback c = new ServoMixImporter.Callback() {
					@Override
					public void done() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ServoSignalActivity.this, R.string.importAllDone, Toast.LENGTH_SHORT).show();
							}
						});
					}

					@Override
					public void failed() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ServoSignalActivity.this, R.string.import_Failed, Toast.LENGTH_SHORT).show();
							}
						});
					}
		};
		ServoMixImporter importer = new ServoMixImporter(cfg, c);
		importer.start();
	}

	private void showExportedConfigurations() {
		if (PersistUtil.isStorageAvailable() == false) {
			Toast.makeText(ServoSignalActivity.this,
					R.string.DataExport_Not_Available, Toast.LENGTH_SHORT).show();
		} else {
			// Lists the stored mixer configurations by name; the chosen entry goes to
			// importConfiguration.
			showDialog(PersistUtil.getStoredConfigurations(PersistUtil.ConfigType.Mixer));
		}
	}

	private void showDialog(final String items[]) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.Import_Mixer);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// item is the position in items, so the chosen label is the name to load.
				importConfiguration(items[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void resetServos() {
		// Reset runs only after YES; NO has a null listener and just closes the dialog.
		showYesNoDialog(R.string.mixer_reset_all,
				R.string.mixer_reset_all_asking, new ResetAllOperation(), this);
	}

	private static void showYesNoDialog(int titleResID, int messageResID,
			DialogInterface.OnClickListener l, Context context) {
		AlertDialog d = new AlertDialog.Builder(context).setTitle(titleResID)
				.setMessage(messageResID)
				.setIcon(android.R.drawable.ic_menu_help)
				.setNegativeButton(R.string.NO, null)
				.setPositiveButton(R.string.YES, l).create();
		d.show();
	}

	class ResetAllOperation implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Servo numbers here are 1-based. This runs on its own thread, so the 250 ms
					// pause per servo, about 2.5 s for 10 servos, leaves the screen free.
					for (int i = 1; i <= servoCount; i++) {
						ServoConfiguration c = ServoConfiguration.getDefaultConfiguration(i);
						try {
							ActReceiverConnection
									.instance()
									.getCommandSender()
									.rxComMixParamRestore(0, 0, i,
											c.upperLimit, c.lowerLimit, c.mix1,
											c.mix2, c.mix3, c.mix4,
											c.upTravelRate, c.downTravelRate);
							try {
								// Pause between commands to the receiver.
								Thread.sleep(250);
							} catch (InterruptedException e) {
							}
						} catch (IOException e) {
							// On IOException the error is logged and that servo's pause is
							// skipped. The loop goes on, so the final toast appears even if some
							// servos were not reset.
							Log.e("ServoMixer", e.toString());
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ServoSignalActivity.this, R.string.allResetted, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}).start();
		}
	}

	public static boolean isLightVersion(Context context) {
		String lightVersionStr = context.getResources().getString(R.string.lightVersion);
		// parseBoolean gives true only for "true" in any letter case; any other text gives false.
		boolean isLight = Boolean.parseBoolean(lightVersionStr);
		return isLight;
    }
}
