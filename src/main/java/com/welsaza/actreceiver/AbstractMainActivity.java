/*
 * Builds the shared main screen for subclass activities. onCreate inflates main_view, hands its
 * content pane to the subclass's two-argument onCreate, and then binds the RSSI and battery views.
 * Receiver messages reach a shared inner listener and the subclass's listener. Both are registered
 * with the ActReceiverConnection singleton when the activity is created or resumed, and removed on
 * pause or destroy. Header and status messages feed updateStatus on the UI thread, which caches
 * the raw values in static fields so the next activity opens showing them, while an aborted
 * connection disconnects and returns to the splash screen.
 */
package com.welsaza.actreceiver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.actreceiver.comm.ActReceiver;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.actreceiver.comm.CommandListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implements methods that are shared by activities that want to implement the main layout.
 */
public abstract class AbstractMainActivity extends Activity {
	
	/**
	 * Container inside main_view into which subclasses place their own views.
	 */
	private ViewGroup contentpane;
	private final AbstractMainActivityCommandListener listener;
	 private long lastToastShownTimestamp;
	/**
	 * Static, so the last raw battery and RSSI readings outlive this instance and a later subclass
	 * activity redraws them in onCreate before any new message arrives.
	 */
	private static int lastBATT;
	private static int lastRSSI;
    protected final boolean D = false;
    /**
     * Resolved through getClass(), so it names the concrete subclass rather than this abstract
     * class.
     */
    protected final String TAG = getClass().getName();
    
    /**
     * Together with the two minimum fraction digits set in onCreate, voltages always print with
     * exactly two decimals; for example, 4.5 becomes "4.50".
     */
    private NumberFormat decimalFormat = new DecimalFormat("#.##");
	
	public AbstractMainActivity() {
		listener = new AbstractMainActivityCommandListener();
	}

	@Override
    protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//first register command listeners, before the onCreate method
		//of subclasses is called.
		registerCommandListeners();
		
        setContentView(R.layout.main_view);
        
        contentpane = (ViewGroup)findViewById(R.id.main_contentpane);
    	
        //now call the specialized onCreate methods
        this.onCreate(savedInstanceState, contentpane);
        
    	// These view fields are assigned only after the subclass onCreate returns, so they are
    	// still null inside it and updateStatus must not be called from there.
    	imgRSSI = (ImageView)findViewById(R.id.main_RSSI);
        imgBat = (ImageView)findViewById(R.id.main_bat);
        txtRSSI = (TextView)findViewById(R.id.main_RSSI_txt);
        txtBat = (TextView)findViewById(R.id.main_bat_txt);
        decimalFormat.setMinimumFractionDigits(2);
        
    	// Redraws the cached readings, which are both 0 until a first message arrives, so RSSI
    	// then shows the level-0 drawable and "0%".
    	updateStatus(lastBATT, lastRSSI);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterCommandListeners();
	}
	
	/**
	 * Implementing subclasses must implement this method instead of onCreate to access
	 * the content pane after main_view.xml has been inflated.
	 * @param savedInstanceState the saved instance state
	 * @param contentpane the content pane of main_view.xml.
	 */
	protected abstract void onCreate(Bundle savedInstanceState, ViewGroup contentpane);

	/**
	 * Must return a CommandListener used to listen for received messages from the receiver.
	 */
	protected abstract CommandListener getCommandListener();
	
	@Override
	protected void onResume() {
		super.onResume();
		registerCommandListeners();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterCommandListeners();
	}
	
	private void registerCommandListeners() {
		ActReceiverConnection.instance().addCommandListener(listener);
		ActReceiverConnection.instance().addCommandListener(getCommandListener());
	}

	private void unregisterCommandListeners() {
		ActReceiverConnection.instance().removeCommandListener(listener);
		ActReceiverConnection.instance().removeCommandListener(getCommandListener());
	}
    protected ImageView imgRSSI;
    protected ImageView imgBat;
    protected TextView txtRSSI;
    protected TextView txtBat;

	/**
     * Updates all global master status info.
     */
    protected void updateStatus(int bat, int rssi) {
    	updateMasterBat(bat);
    	updateMasterRSSI(rssi);
    }
    
    /**
     * Updates the RSSI value
     * 
     * @param rssi
     *            RSSI
     */
    protected void updateMasterRSSI(int rssi) {
        lastRSSI = rssi;
    	imgRSSI.setImageDrawable(getRSSIDrawable(lastRSSI));
        // Scales the raw reading to a percentage by 100/256 and truncates the result, so 128 gives
        // 50% and 255 gives 99%.
        txtRSSI.setText(((int) (lastRSSI * 0.390625)) + "%");
    }

    /**
     * Updates the BATT value
     * 
     * @param bat
     *            BATT
     */
    protected void updateMasterBat(int bat) {
        // The raw value, not the converted voltage, is what gets cached and what picks the
        // drawable.
        double voltage = ActReceiver.voltageOf(bat);
        lastBATT = bat;
        imgBat.setImageDrawable(getBatDrawable(lastBATT));
        txtBat.setText(decimalFormat.format(voltage) + "V");
    }

    /** Returns the RSSI level drawable to use. */
    private Drawable getRSSIDrawable(int masterRSSI) {
        int resource;
        // Maps the raw value to six icons: exactly 0 gives level 0, anything up to 51 (negatives
        // included) gives level 1, 52–102 gives 2, 103–153 gives 3, 154–204 gives 4, and above 204
        // gives 5. For example, 180 picks connection_status4, and the zero test must stay before
        // the <=51 branch.
        if (masterRSSI == 0)
        	resource = R.drawable.connection_status0;
        else if (masterRSSI <= 204 && masterRSSI > 153)
        	resource = R.drawable.connection_status4;
        else if (masterRSSI <= 153 && masterRSSI > 102)
        	resource = R.drawable.connection_status3;
        else if (masterRSSI <= 102 && masterRSSI > 51)
        	resource = R.drawable.connection_status2;
        else if (masterRSSI <= 51)
        	resource = R.drawable.connection_status1;
        else
        	resource = R.drawable.connection_status5;
        return getResources().getDrawable(resource);
    }

    /** Returns the battery level drawable to use. */
    private Drawable getBatDrawable(int masterBATT) {
        int resource;
        // Uses the same bands as the RSSI icon; for example, a raw value of 100 falls in 52–102
        // and picks battery_status2.
        if (masterBATT == 0)
        	resource = R.drawable.battery_status0;
        else if (masterBATT <= 204 && masterBATT > 153)
        	resource = R.drawable.battery_status4;
        else if (masterBATT <= 153 && masterBATT > 102)
        	resource = R.drawable.battery_status3;
        else if (masterBATT <= 102 && masterBATT > 51)
        	resource = R.drawable.battery_status2;
        else if (masterBATT <= 51)
        	resource = R.drawable.battery_status1;
        else
        	resource = R.drawable.battery_status5;
        return getResources().getDrawable(resource);
    }
	
	/**
	 * Only the two messages that carry master battery and RSSI refresh the status bar; every other
	 * callback keeps CommandAdapter's behaviour.
	 */
	class AbstractMainActivityCommandListener extends CommandAdapter {
		@Override
		public void idHeader(String band, String mod, int masterID, int masterRSSI, int masterBat, int slaveRSSI, String opMode) {
			update(masterBat, masterRSSI);
		}
		
		@Override
		public void showReceiverStatus(int masterRSSI, int sensorTH, int masterBat, int divRSSI, int[] servoChannels, int servoActive, int decMode) {
			update(masterBat, masterRSSI);
		}
		
		private void update(final int batt, final int rssi) {
			// runOnUiThread runs the update at once when already on the UI thread and otherwise
			// posts it there, because views may only be changed from the UI thread.
			runOnUiThread(new Runnable() {public void run() {updateStatus(batt, rssi);}});
		}
		
		@Override
		public void connectionAborted() {
			super.connectionAborted();
			runOnUiThread(new Runnable() { public void run() {
				Toast.makeText(AbstractMainActivity.this, R.string.connection_aborted, Toast.LENGTH_LONG).show();
				ActReceiverConnection.instance().disconnect();
					//open splash screen
					Intent splashIntent = new Intent(AbstractMainActivity.this, SplashActivity.class);
					// CLEAR_TOP finishes any activities above an existing SplashActivity in the
					// back stack, so the user does not return to screens whose connection is gone.
					splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(splashIntent);
			}});
		}
	}
	
	protected int getMasterBatteryLevel() {
		return lastBATT;
	}

	protected int getMasterRSSI() {
		return lastRSSI;
	}

	protected void showToast(String toastString) {
		Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
	}
	protected void showToastAndVibrate(int toastStringId) {
		// Allows at most one toast per second. The timestamp is refreshed on every call, even
		// suppressed ones, so calls at 0, 800 and 1600 ms show only the first, and Math.abs also
		// lets a backwards clock jump through.
		if(Math.abs(System.currentTimeMillis() - lastToastShownTimestamp) > 1000) {
			showToast(getString(toastStringId));
			// Vibrates for 25 ms on a separate thread instead of the calling one.
			new Thread()
			{
			    public void run() {
			    	((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(25);
			    }
			}.start();
		}
		lastToastShownTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Uses {@link Activity#runOnUiThread(Runnable)} to make the runnable run later,
	 * after a short delay.
	 * @param runnable the runnable to run on the UI thread
	 */
	protected void invokeLaterOnUiThread(final Runnable runnable) {
		// Posting from a background thread after a 20 ms sleep delays the runnable even when this
		// is called on the UI thread, where runOnUiThread alone would run it immediately. An
		// interrupt only prints the trace, and the runnable is still posted.
		new Thread(new Runnable() { @Override public void run() {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(runnable);
		}}).start();
	}
}
