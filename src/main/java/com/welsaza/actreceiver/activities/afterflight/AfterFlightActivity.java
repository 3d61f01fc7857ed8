/*
 * Shows one stored flight record from the receiver as a chart, either signal strength or battery
 * voltage, and can export it as CSV or PNG. A change of mode or record calls requestUpdate, which
 * asks the receiver for two data sets: first the max set, then the min set. The listener stores
 * each reply in the max or min array and refreshes the signal-lost counters. It redraws the chart
 * only when the min reply arrives, so both arrays are current at that point. Export reads the same
 * arrays, setNr and recNr.
 */
package com.welsaza.actreceiver.activities.afterflight;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welsaza.actreceiver.AbstractMainActivity;
import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.comm.CommandSender;
import com.welsaza.actreceiver.comm.Constants;
import com.welsaza.actreceiver.io.PersistUtil;
import com.welsaza.views.AxisDescriptor;
import com.welsaza.views.ChartView;

import java.io.IOException;

public class AfterFlightActivity extends AbstractMainActivity implements Constants {

	/**
	 * Highest record index the record spinner may select; setRecordNr clamps to 0..38.
	 */
	private static final int MAX_RECORD = 38;
	
	private Spinner spinnerMode;
	private Spinner spinnerRecord;
	
	/**
	 * Start as 64 zeros, so the average and the chart have data before any reply arrives.
	 */
	private int[] afterFlightDataMin = new int[64];
	private int[] afterFlightDataMax = new int[64];
	
	private int sigLostRx;
	private int sigLostDiv;
	
	/**
	 * recNr is the record being shown; setNr is the chart mode set by setMode, and setNr >= 2
	 * means battery.
	 */
	private int recNr = 0;
	private int setNr = 0;
	
	private ViewGroup content;
	
	private ChartView chart;
	// Description for the RSSI Y-Axis
	private AxisDescriptor rssiDescriptor = new AxisDescriptor() {
		// Labels every 51st step of the 0..255 scale as a percentage, for example 153 gives "60%";
		// any other value gets null.
		public String getLabelFor(int value) {
			String label = null;
			if (value % 51 == 0) {
				switch (value) {
					case 0:		label = "0%"; 	break;
					case 51:	label = "20%"; 	break;
					case 102:	label = "40%";	break;
					case 153:	label = "60%";	break;
					case 204:	label = "80%";	break;
					case 255:	label = "100%";	break;
				}
			}
			return label;
		}
	};
	
	// Description for the Battery Y-Axis
	private AxisDescriptor battDescriptor = new AxisDescriptor() {
		// Each 85 steps of 0..255 is one volt from 3V, for example 170 gives "5V"; any other value
		// gets null.
		public String getLabelFor(int value) {
			String label = null;
			if (value % 85 == 0) {
				switch (value) {
					case 0:		label = "3V";	break;
					case 85:	label = "4V";	break;
					case 170:	label = "5V";	break;
					case 255:	label = "6V";	break;
				}
			}
			return label;
		}
	};

	private AfterFlightCommandListener listener = new AfterFlightCommandListener(); 
	
	private class AfterFlightCommandListener extends CommandAdapter {
		/**
		 * Set numbers 0 and 2 carry max data and 1 and 3 carry min data; each reply replaces the
		 * array reference and overwrites both signal-lost counts.
		 */
		public void afterFlightParamReply (final int setNr, int recNr, int slDiv,
				int slRx, int [] data) {
			final boolean showMax = setNr == 2 || setNr == 0;
			sigLostDiv = slDiv;
			sigLostRx = slRx;
			if (showMax) {
				afterFlightDataMax = data;
			} else {
				afterFlightDataMin = data;
			}
			// View updates go through runOnUiThread so they run on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					TextView sLostDiv = (TextView) findViewById(R.id.SignalLostDiv);
					sLostDiv.setText(String.valueOf(sigLostDiv) + "x");
					TextView sLostRx = (TextView) findViewById(R.id.SignalLostRx);
					sLostRx.setText(String.valueOf(sigLostRx) + "x");
					// Only the min reply triggers a redraw; it is the second of the two requests
					// sent by requestUpdate.
					if (!showMax) {
						updateChart();
					}
				}
			});
		}
	}
	
	
    @Override
    protected void onStart() {
    	super.onStart();
    	overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    }
    
    @Override
    public void finish() {
    	super.finish();
    	overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState, ViewGroup contentpane) {

		// The layout is inflated into the content pane passed in by the superclass hook.
		content = (ViewGroup) getLayoutInflater().inflate(R.layout.afterflight, contentpane);
    	
        spinnerMode = (Spinner) findViewById(R.id.afterFlightMode);
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setMode(spinnerMode.getSelectedItemPosition());
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        chart = (ChartView) findViewById(R.id.afterflightChart1);
        chart.setXAxisDescriptor(new AxisDescriptor() {
			// Every 16 samples are labelled as 5 minutes, so sample 64, the last one, shows
			// "20min".
			public String getLabelFor(int value) {
				String label = null;
				if (value % 16 == 0) {
					switch (value) {
						case 0:		label = "0min"; break;
						case 16:	label = "5min"; break;
						case 32:	label = "10min"; break;
						case 48:	label = "15min"; break;
						case 64:	label = "20min"; break;
					}
				}
				return label;
			}
		});

    	spinnerRecord = (Spinner) findViewById(R.id.afterFlightRecord);
    	
    	String lightVers = getResources().getString(R.string.lightVersion);
        // Boolean.parseBoolean returns true only for "true" in any case, so only that value
        // disables the record spinner.
        boolean enableSpin = !Boolean.parseBoolean(lightVers);
        spinnerRecord.setEnabled(enableSpin);
        
        spinnerRecord.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setRecordNr(spinnerRecord.getSelectedItemPosition());
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        applyScreenOrientation();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	applyScreenOrientation();
    }

    /**
     * Portrait shows the four layout groups; landscape hides them with GONE, which leaves the
     * space to the chart.
     */
    private void applyScreenOrientation() {
    	boolean portrait = getResources().getConfiguration().orientation ==
    			Configuration.ORIENTATION_PORTRAIT;
    	int disp = portrait ? View.VISIBLE : View.GONE;

        findViewById(R.id.RelativeLayout01).setVisibility(disp);
        findViewById(R.id.LinearLayout01).setVisibility(disp);
        findViewById(R.id.LinearLayout02).setVisibility(disp);
        findViewById(R.id.LinearLayout03).setVisibility(disp);
    	
    }
    
    /**
     * Battery modes (setNr >= 2) request sets 2 then 3, and other modes request 0 then 1, so one
     * max and one min set are always asked for. A failed send is only logged.
     */
    protected void requestUpdate() {
    	try {
			Log.i(TAG, "requestUpdate: current Mode = " + setNr);
			boolean showBatt = setNr >= 2;
			int setNr2 = showBatt ? 2 : 0;
			commandSender().rxComAfterFlightReq(setNr2, recNr);
			setNr2 = showBatt ? 3 : 1;
			commandSender().rxComAfterFlightReq(setNr2, recNr);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
    }
    
    private CommandSender commandSender() {
    	return ActReceiverConnection.instance().getCommandSender();
    }
    
    /**
     * For example, 45 becomes 38 and -1 becomes 0.
     */
    protected void setRecordNr(int recordNr) {
		// clamp the record number to 0..MAX_RECORD
		recNr = Math.max(0, Math.min(MAX_RECORD, recordNr));
		requestUpdate();
	}
	
	/**
	 * Truncates each mean, for example min 100 and max 201 give 150. It reads the first 64 entries
	 * of each stored array.
	 */
	private int[] calculateAverageData() {
		int[] afterFlightDataAvg = new int[64];
		for (int i = 0; i < afterFlightDataAvg.length; i++) {
			afterFlightDataAvg[i] = (int) (0.5 * (afterFlightDataMin[i] + afterFlightDataMax[i]));
		}
		return afterFlightDataAvg;
	}

	/**
	 * Whatever mode is shown, the export always includes min, max and the computed average. The
	 * persist method is chosen by battery or RSSI mode.
	 */
	private void exportCurrentData() {
		int exportResult;
		
		boolean exportBat = setNr >= 2;
		int[] current = calculateAverageData();
		if (exportBat) {
			exportResult = PersistUtil.persistBATdata(recNr, sigLostRx,
				sigLostDiv, afterFlightDataMin, afterFlightDataMax, current);
		} else {
			exportResult = PersistUtil.persistRSSIdata(recNr, sigLostRx,
				sigLostDiv, afterFlightDataMin, afterFlightDataMax, current);
		}
		String msg = null;
		int resId = 0;
		// Each PersistUtil result code selects a message. Any other code leaves msg null.
		switch (exportResult) {
			case PersistUtil.CODE_STORAGE_NOT_WRITABLE:
				resId = R.string.DataExport_Not_Writable; 	break;
			case PersistUtil.CODE_STORAGE_UNAVAILABLE:
				resId = R.string.DataExport_Not_Available; 	break;
			case PersistUtil.CODE_FAIL:
				resId = R.string.exportFailed; 				break;
			case PersistUtil.CODE_OK:
				resId = R.string.DataExport_OK; 			break;
		}
		if (resId != 0) {
			msg = getResources().getString(resId);
		}
		switch (exportResult) {
			case PersistUtil.CODE_OK:
				// The OK message holds a "%s%" placeholder, which is replaced with the CSV file
				// name for this record.
				String file = PersistUtil.getCsvFilenameFor(exportBat, recNr);
				msg = msg.replace("%s%", file);
				break;
		}
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Renders the chart to a bitmap the size of the default display and saves it through
	 * persistImage.
	 */
	private void exportCurrentDataAsImage() {
		int exportResult;
		
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		Bitmap img = chart.createBitmap(width, height);
		boolean exportBat = setNr >= 2;
		if (exportBat) {
			exportResult = PersistUtil.persistImage(recNr, exportBat, img);
		} else {
			exportResult = PersistUtil.persistImage(recNr, exportBat, img);
		}
		String msg = null;
		int resId = 0;
		switch (exportResult) {
			case PersistUtil.CODE_STORAGE_NOT_WRITABLE:
				resId = R.string.DataExport_Not_Writable; 	break;
			case PersistUtil.CODE_STORAGE_UNAVAILABLE:
				resId = R.string.DataExport_Not_Available; 	break;
			case PersistUtil.CODE_FAIL:
				resId = R.string.exportFailed; 				break;
			case PersistUtil.CODE_OK:
				resId = R.string.DataExport_OK; 			break;
		}
		if (resId != 0) {
			msg = getResources().getString(resId);
		}
		switch (exportResult) {
			case PersistUtil.CODE_OK:
				String file = PersistUtil.getCsvFilenameFor(exportBat, recNr);
				// The PNG name is the CSV name for the same record with its extension swapped.
				file = file.replace(".csv", ".png");
				msg = msg.replace("%s%", file);
				break;
		}
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Spinner indices 0 to 2 give battery sets (3, 4, 2) and 3 to 4 give RSSI sets (1, -1). Any
	 * other index falls back to 0, the RSSI max set.
	 */
	private void setMode (int spinnerIndex) {
		int newSetNr = 0;
		if (spinnerIndex == 0) {
			newSetNr = 3; 	// min
		} else if (spinnerIndex == 1) {
			newSetNr = 4;	// average
		} else if (spinnerIndex == 2) {
			newSetNr = 2;	// max 
		} else if (spinnerIndex == 3) {
			newSetNr = 1;	// min
		} else if (spinnerIndex == 4) {
			newSetNr = -1;	// calculated Average
		}
		setNr = newSetNr;
		requestUpdate();
	}
	
	/**
	 * Min and max are always drawn; the third series follows the mode, and 4 or -1 gives the
	 * computed average. The Y-axis labels switch on setNr >= 2.
	 */
	private void updateChart() {
		int data[];
		switch (setNr) {
			case 1:
			case 3:		data = afterFlightDataMin; break;
			case 0:
			case 2:		data = afterFlightDataMax; break;
			case -1:
			case 4:		data = calculateAverageData(); break;
			default:	data = null; 
		}
		// 255 is passed as the top of the chart's value range, matching the 0..255 axis labels.
		chart.setData(afterFlightDataMin, afterFlightDataMax, data,
				255);
		boolean showBatt = setNr >= 2;
		chart.setYAxisDescriptor(showBatt ? battDescriptor : rssiDescriptor);
		chart.invalidate();
	}
	
	protected CommandListener getCommandListener() {
		return listener;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Removing group 0 before adding the item stops repeated menu preparation from adding a
		// second save entry.
		menu.removeGroup(0);
		int lblId = R.string.save;
		int iconId = android.R.drawable.ic_menu_save;
		menu.add(0, 0, 0, lblId).setIcon(iconId);
		return true;
	}
	
	/**
	 * Only item id 0, the save entry, is handled. Other ids return false whatever the superclass
	 * returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean handled = false;
		switch (item.getItemId()) {
			case 0:
				handled = true;
				runOnUiThread(new Runnable() {
					public void run() {
						showExportChooser();
					}
				});
				break;
		}
		return handled;
	}

	private void showExportChooser() {
		final CharSequence[] items = {
			getString(R.string.exportImg),
			getString(R.string.exportCsv),
			getString(R.string.exportAll)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exportOptions);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
		    		case 0: exportCurrentDataAsImage(); break;
		    		case 1: exportCurrentData(); break;
		    		// "All" writes the CSV first and then the image, and each step shows its own
		    		// toast.
		    		case 2: exportCurrentData(); exportCurrentDataAsImage(); break;
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
    
}
