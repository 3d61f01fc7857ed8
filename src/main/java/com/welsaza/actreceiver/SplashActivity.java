/*
 * Serves as the start screen, which connects to a Bluetooth device and unlocks the mixer,
 * after-flight and telemetry buttons according to the mode the device reports. The connect button
 * or menu item checks Bluetooth support and state, asks to enable Bluetooth or opens the device
 * list, and hands the chosen MAC to the shared ActReceiverConnection together with a callback.
 * Once the link is up, a ConnectionTesterTask listens for a telemetry or configuration package and
 * calls setConnected with the matching mode, or disconnects when ten seconds pass. The recorded
 * mode then decides which button starts which activity, and a broadcast receiver resumes
 * connecting once Bluetooth is switched on.
 */
package com.welsaza.actreceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.welsaza.actreceiver.activities.afterflight.AfterFlightActivity;
import com.welsaza.actreceiver.activities.sensors.SensorListActivity;
import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.actreceiver.bluetooth.ConnectionCallback;
import com.welsaza.actreceiver.bluetooth.DeviceListActivity;

public class SplashActivity extends Activity implements View.OnClickListener {
	
	private final boolean D = false;
	private final String TAG = SplashActivity.class.getSimpleName();
	private IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	private final int REQUEST_ENABLE_BT = 100;
	private final int REQUEST_DEVICE_MAC = 101;
	
	private static final int MODE_TELEMETRY = 0;
	private static final int MODE_CONFIGURATION = 1;
	private static final int MODE_UNKNOWN = 2;
	
	private Button buttonMixer;
	private Button buttonAfterFlight;
	private Button buttonTelemetry; 
	private Button buttonConnect;
	private ProgressDialog progressDialog;
	
	/**
	 * Holds -1 until onCreate sets MODE_UNKNOWN; onClick compares against it to decide which
	 * screens may open.
	 */
	private int currentConnectionMode = -1;

	
	/**
	 * Receives connection events from ActReceiverConnection after connectTo in onActivityResult,
	 * and drives the progress dialog and the mode check.
	 */
	private final ConnectionCallback callback = new ConnectionCallback() {
		
		public void connectingTo(String deviceMac) {
			String title = SplashActivity.this.getString(R.string.title_connecting_to) + " " + deviceMac;
			// Replaces the dialog built in onCreate; ConnectionTesterTask later changes its
			// message and dismisses it.
			progressDialog = ProgressDialog.show(SplashActivity.this, null, title, true);
		}
		
		public void connectedTo(String deviceMac) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An AsyncTask has to be started on the main thread, hence the hop through
					// runOnUiThread.
					new ConnectionTesterTask().execute();
				}
			});
		}
		
		public void disconnectedFrom(String deviceMac) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// With MODE_UNKNOWN, clicks on the three mode buttons fall through both branches in
			// onClick and do nothing.
			setConnected(false, MODE_UNKNOWN);
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				boolean btOn = ActReceiverConnection.bluetoothEnabled();
				// After the user accepts the enable request, onActivityResult ignores
				// REQUEST_ENABLE_BT, so this broadcast is what carries on to connect(), which
				// opens the device list if no link exists yet.
				if (btOn) {
					connect();
				}
			}
		}
	};
	
	
	private void setConnected(final boolean connected, int connectionMode) {
		// The mode is stored at once on the calling thread, while the visibility changes wait for
		// the main thread.
		currentConnectionMode = connectionMode;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					BluetoothDevice dev = ActReceiverConnection.instance().getConnectedDevice();
					String devName = "n/a";
					String devMac = "n/a";
					// Without a connected device both labels stay "n/a", so the toast below still
					// appears.
					if (dev != null) {
						devName = dev.getName();
						devMac = dev.getAddress();
					}
					buttonMixer.setVisibility(View.VISIBLE);
					buttonAfterFlight.setVisibility(View.VISIBLE);
					buttonTelemetry.setVisibility(View.VISIBLE);
					buttonConnect.setVisibility(View.GONE);

					// getName can return null for a device, in which case no toast is shown.
					if ((devMac != null) && (devName != null)) {
						String msg = SplashActivity.this.getString(R.string.title_connected_to)+ " ";
						Toast.makeText(SplashActivity.this, msg + " " + devName, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					buttonMixer.setVisibility(View.GONE);
					buttonAfterFlight.setVisibility(View.GONE);
					buttonTelemetry.setVisibility(View.GONE);
					buttonConnect.setText(R.string.connect);
					buttonConnect.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

		buttonMixer = (Button) findViewById(R.id.splashscreen_startmixer);
		buttonMixer.setOnClickListener(this);

		buttonAfterFlight = (Button) findViewById(R.id.splashscreen_startAfterflight);
		buttonAfterFlight.setOnClickListener(this);
		
		buttonTelemetry = (Button) findViewById(R.id.splashcreen_telemetrie);
		buttonTelemetry.setOnClickListener(this);
		
		buttonConnect = (Button) findViewById(R.id.splashscreen_connect);
		buttonConnect.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
		// Starts in the disconnected layout: only the connect button is visible.
		setConnected(false, MODE_UNKNOWN);

		String lightStr = getResources().getString(R.string.lightVersion);
		// parseBoolean yields true only for "true" in any letter case; any other text means the
		// trial dialog is not shown.
		boolean isLight = Boolean.parseBoolean(lightStr);
		if (isLight) {
			getTrialDialog().show();
		}
		// Registered once here and unregistered in onDestroy.
		registerReceiver(receiver, filter);
    }

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		Dialog d = getConfirmExitDialog(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActReceiverConnection.instance().disconnect();
				finish();
				// Ends the whole process after disconnecting, not only this activity.
				System.exit(0);
			}
		});
		d.show();
	}


	@Override
	public void onClick(View v) {
		// Example: with MODE_TELEMETRY, the mixer button shows the requires-configuration error,
		// while the telemetry button opens SensorListActivity.
		switch (v.getId()) {
			case R.id.splashscreen_startAfterflight:
				if (currentConnectionMode == SplashActivity.MODE_CONFIGURATION) {
					Intent startAfterflight = new Intent(SplashActivity.this, AfterFlightActivity.class);
					startActivity(startAfterflight);
				}
				else if (currentConnectionMode ==  SplashActivity.MODE_TELEMETRY) {
					showConfirmationDialog(R.string.error, R.string.requires_configuration_mode);
				}
				break;
			case R.id.splashscreen_startmixer:
				if (currentConnectionMode == SplashActivity.MODE_CONFIGURATION) {
					Intent intent = new Intent(SplashActivity.this, ServoSignalActivity.class);
					startActivity(intent);
				}
				else if (currentConnectionMode ==  SplashActivity.MODE_TELEMETRY) {
					showConfirmationDialog(R.string.error, R.string.requires_configuration_mode);
				}
				break;
			case R.id.splashcreen_telemetrie:
				if (currentConnectionMode == SplashActivity.MODE_TELEMETRY) {
					Intent startTelemetry = new Intent(this, SensorListActivity.class);
					startActivity(startTelemetry);
				}
				else if (currentConnectionMode == SplashActivity.MODE_CONFIGURATION) {
					showConfirmationDialog(R.string.error, R.string.requires_telemetry_mode);
				}
				break;
			case R.id.splashscreen_connect:
				connect();
				break;
		}
	}

	/**
	 * Takes one step per call: no support gives a toast, disabled Bluetooth asks to enable it, and
	 * otherwise the device list opens; when a link already exists it does nothing.
	 */
	private void connect() {
		if (!ActReceiverConnection.bluetoothSupported()) {
			Toast.makeText(this, R.string.error_BT_not_supported, Toast.LENGTH_SHORT).show();
		}
		else if (!ActReceiverConnection.bluetoothEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        startActivityForResult(intent, REQUEST_ENABLE_BT);
		}
		else if (!ActReceiverConnection.instance().isConnected()) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_DEVICE_MAC);
		}
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        // The menu is prepared again each time it opens, so the old items are removed before
        // adding new ones, to avoid duplicates.
        menu.removeGroup(0);
        
        boolean isConnected = ActReceiverConnection.instance().isConnected();
        
        int labelId = isConnected ? R.string.disconnect : R.string.connect;
        int iconId = isConnected ? R.drawable.icon_disconnect : R.drawable.icon_connect;
        menu.add(0, 0, 0, labelId).setIcon(iconId);
        menu.add(0, 1, 0, R.string.about).setIcon(R.drawable.icon_about);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);

    	boolean isConnected = ActReceiverConnection.instance().isConnected();

    	// Item 0 toggles between connecting and disconnecting, matching the label chosen in
    	// onPrepareOptionsMenu; item 1 opens the about dialog.
    	switch (item.getItemId()) {
    	case 0:
    		if (isConnected) {
    			ActReceiverConnection.instance().disconnect();
    		}
    		else {
    			connect();
    		}
    		return true;
    	case 1:
    		getAboutDialog().show();
    	}

    	return false;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only a device picked with RESULT_OK starts a connection; a cancelled pick leaves the
		// screen unchanged.
		if (requestCode == REQUEST_DEVICE_MAC && resultCode == Activity.RESULT_OK) {
			String macAdr = data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			ActReceiverConnection.instance().connectTo(macAdr, callback);
		}
	}

	private AlertDialog getTrialDialog() {
		WebView webView = new WebView(this);
		// Transparent, so the dialog background shows through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		String infoText = getString(R.string.trialinfo);
		// The resource text writes tags with placeholders, so "%ab%b" becomes "<b>" before it is
		// loaded as HTML.
		infoText = infoText.replace("%a", "<");
		infoText = infoText.replace("%b", ">");
		
		String xmlheader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		webView.loadData(xmlheader + infoText, "text/html", "UTF-8");
		
		AlertDialog d = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon_about)
		.setTitle(R.string.notification)
		.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = getString(R.string.marketURL);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				// Closes the start screen after opening the store page; the negative button only
				// closes the dialog.
				finish();
			}
		})
		.setNegativeButton(R.string.test, null)
		.create();
		
		d.setView(webView);
		
		return d;
	}
	
	private AlertDialog getAboutDialog() {
		
		View view = getLayoutInflater().inflate(R.layout.about, null);
		
		AlertDialog d = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon_about)
		.setTitle(R.string.about)
		.setPositiveButton(R.string.close, null)
		.create();
		
		d.setView(view);
		
		return d;
	}

	private void showConfirmationDialog(int titleId, int msgId) {
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(titleId)
		.setMessage(msgId)
		.setPositiveButton(android.R.string.ok, null)
		.create();
		
		d.show();
	}
	

	private AlertDialog getConfirmExitDialog(DialogInterface.OnClickListener listener) {
		
		AlertDialog d = new AlertDialog.Builder(this)
		.setTitle(R.string.doExitTitle)
		.setMessage(R.string.doExitMessage)
		.setNegativeButton(R.string.NO, null)
		.setPositiveButton(R.string.YES, listener)
		.create();

		return d;
	}

	
	/**
	 * Watches incoming commands through a ConnectionTester registered in onPreExecute and turns
	 * the recognized mode into a result code handed to onProgressUpdate on the main thread.
	 */
	class ConnectionTesterTask extends AsyncTask<Void, Integer, Void> implements ConnectionTester.Callback {
		static final int MAX_CHECK_TIME_MS = 10000;
		
		static final int RESULT_TIMEOUT = 0;
		static final int RESULT_TELEMETRY_MODE = 1;
		static final int RESULT_CONFIG_MODE = 2;
		
		private final ConnectionTester connTester = new ConnectionTester(this);
		private boolean receivedValidPackage;
		private long timestampStart;
		
		@Override
		protected void onPreExecute() {
			ActReceiverConnection.instance().addCommandListener(connTester);

			super.onPreExecute();

			if (progressDialog != null) {
				progressDialog.setMessage(getString(R.string.check_connection));
			}
		}

	    @Override
	    protected Void doInBackground(Void... args) {
	    	timestampStart = System.currentTimeMillis();
	    	
	    	long timestampEnd = timestampStart + MAX_CHECK_TIME_MS;
	    		    	
	    	// Polls every 50 ms until the ten-second window ends; the loop runs to the end even
	    	// after a mode was recognized, because results are published from the callbacks.
	    	do {
	    		SystemClock.sleep(50);
	    	} while (System.currentTimeMillis() <= timestampEnd);

	    	// Only when neither recognize callback set the flag during the window is the timeout
	    	// reported.
	    	if (!receivedValidPackage) {
	    		publishProgress(RESULT_TIMEOUT);
	    	}
	    	
			return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	super.onProgressUpdate(values);
			// Each result closes the progress dialog first, whether it leads to connecting or
			// disconnecting.
			progressDialog.dismiss();
			int resultCode = values[0];
			
			switch (resultCode) {
				case RESULT_TIMEOUT:
					// A device that sent no recognizable package is dropped, and the user is told
					// that a valid device is needed.
					ActReceiverConnection.instance().disconnect();
					showConfirmationDialog(R.string.error, R.string.requires_valid_device);
					break;
				case RESULT_TELEMETRY_MODE:
					setConnected(true, MODE_TELEMETRY);
					break;
				case RESULT_CONFIG_MODE:
					setConnected(true, MODE_CONFIGURATION);
					break;
			}
	    }

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Unregisters the listener once the window has ended, so later packages no longer
			// reach this task.
			ActReceiverConnection.instance().removeCommandListener(connTester);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		
		// ConnectionTester.Callback -----------------------------------------------

		public void receivedPackageFromSender() {
		}

		public void recognizedTelemetryMode() {
			receivedValidPackage = true;
			
			// Waits half a second before reporting the mode, then publishProgress delivers the
			// result to onProgressUpdate.
			SystemClock.sleep(500);
			publishProgress(RESULT_TELEMETRY_MODE);
		}

		public void recognizedConfigurationMode() {
			receivedValidPackage = true;

			SystemClock.sleep(500);
			publishProgress(RESULT_CONFIG_MODE);
		}
	}
}
