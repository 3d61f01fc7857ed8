/*
 * Saves receiver readings and configurations to external storage and reads configurations back.
 * RSSI and battery readings go through one CSV writer that checks the storage state, builds a
 * timestamped name and writes header lines and then a min/max/avg table. Images reuse that name
 * with a PNG ending. Configurations are serialized under a name plus an ending chosen by
 * ConfigType, listed by that ending, and read back through a stream that resolves only a fixed set
 * of classes.
 */
package com.welsaza.actreceiver.io;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.welsaza.actreceiver.activities.mixer.Configuration;
import com.welsaza.actreceiver.activities.mixer.MixerConfiguration;
import com.welsaza.actreceiver.activities.mixer.ServoConfiguration;
import com.welsaza.actreceiver.comm.ActReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PersistUtil {

	private static final String CSV_DELIM = ";";
	private static final String NEW_LINE = "\n";
	private static final String CSV_FILENAME = "%d% Rec %r% %l%.csv";
	
	private static final String SERVO_CONFIG_ENDING = ".cfg";
	private static final String MIXER_CONFIG_ENDING = ".cfgx";
	
	/**
	 * Results of the persist and store methods; the two storage codes mean no file was opened.
	 */
	public static final int CODE_OK	= 0;
	public static final int CODE_FAIL	= 1;
	public static final int CODE_STORAGE_UNAVAILABLE	= 2;
	public static final int CODE_STORAGE_NOT_WRITABLE	= 3;
	 
	/**
	 * Relative paths; the DESTINATION files below resolve them against the external storage root
	 * once, when the class loads.
	 */
	private static final String BASE_FOLDER = "ACT S3D-RX" + File.separator; 
	public static final String CSV_FOLDER = BASE_FOLDER	+ "CSV Export" + File.separator;
	public static final String PNG_FOLDER = BASE_FOLDER	+ "PNG Export" + File.separator;
	public static final String CONFIG_FOLDER = BASE_FOLDER	+ "Servo Config"  + File.separator;
 
	/**
	 * Minute precision, so two exports of the same kind and record within one minute share a name
	 * and the later replaces the earlier.
	 */
	private static final DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
	
	/** The classes that a stored configuration is made of; a file holding any other is not read. */
	private static final List<String> CONFIG_CLASSES = Arrays.asList(ServoConfiguration.class.getName(),
			MixerConfiguration.class.getName(), ServoConfiguration[].class.getName(), int[].class.getName());
	
	public static final File CSV_DESTINATION = new File(Environment.getExternalStorageDirectory(),CSV_FOLDER);
	public static final File PNG_DESTINATION = new File(Environment.getExternalStorageDirectory(),PNG_FOLDER);
	public static final File CONFIG_DESTINATION = new File(Environment.getExternalStorageDirectory(),CONFIG_FOLDER);
	
	public static int persistRSSIdata(int recNr, int sigLostRx, int sigLostState, int[] min, int[] max, int[] avg) {
		return persistData(recNr, sigLostRx, sigLostState, false, min, max, avg);
	}
 
	public static int persistBATdata(int recNr, int sigLostRx, int sigLostState, int[] min, int[] max, int[] avg) {
		return persistData(recNr, sigLostRx, sigLostState, true, min, max, avg);
	}

	public static String getCsvFilenameFor(boolean battData, int recNr) {
		String filename;
		
		// Example: battData true and recNr 3 give "<yyyyMMddHHmm> Rec 3 BATT.csv", with the
		// current time filling the pattern.
		filename = CSV_FILENAME.replace("%d%", df.format(new Date()));
		filename = filename.replace("%l%", battData ? "BATT" : "RSSI");
		filename = filename.replace("%r%", String.valueOf(recNr));
		
		return filename; 	
	}
	
	private static int persistData(int recNr, int sigLostRx, int sigLostState, boolean battData, int[]... data) {
		int result;
		
		// Checked in this order, so a read-only mount reports CODE_STORAGE_NOT_WRITABLE rather
		// than unavailable.
		if (!isStorageAvailable()) {
			result = CODE_STORAGE_UNAVAILABLE;
		} else if (!isStorageWritable()) {
			result = CODE_STORAGE_NOT_WRITABLE;
		} else {
			FileOutputStream fos = null;
			try {
				 assertFolderExists(CSV_DESTINATION);
				 
				 String filename = getCsvFilenameFor(battData, recNr);
				 
				 File f = new File(CSV_DESTINATION,filename);
				 
				 fos = new FileOutputStream(f);
				 
				 // Each label ends in the delimiter, so its value lands in the second column; an
				 // empty line ends the header block.
				 fos.write(("Exported:;"+new Date().toString()+NEW_LINE).getBytes());
				 fos.write(("Data:;"+(battData ? "Battery Level" : "Master RSSI")+NEW_LINE).getBytes());
				 fos.write(("Record Nr:;"+recNr+NEW_LINE).getBytes());
				 
				 fos.write(("SgLost (Div):;"+sigLostState+NEW_LINE).getBytes());
				 fos.write(("SgLost (Rx):;"+sigLostRx+NEW_LINE).getBytes());
				 fos.write(NEW_LINE.getBytes());

				 writeDataOnStream(fos, battData, data);
				 
				 fos.close();
				 
				 result = CODE_OK;
			} catch (Throwable t) {
				t.printStackTrace();
				Log.e("", t.toString());
				result = CODE_FAIL;
			} finally {
				close(fos);
			}
		}
		
		return result;
	}
	
	public static int persistImage(int recNr, boolean battData, Bitmap img) {
		int result;
		
		if (!isStorageAvailable()) {
			result = CODE_STORAGE_UNAVAILABLE;
		} else if (!isStorageWritable()) {
			result = CODE_STORAGE_NOT_WRITABLE;
		} else {
			FileOutputStream fos = null;
			try {
				 assertFolderExists(PNG_DESTINATION);
				 
				 // Reusing the CSV name gives an image the same base name as a CSV export of the
				 // same minute.
				 String filename = getCsvFilenameFor(battData, recNr);
				 filename = filename.replace(".csv", ".png");
				 
				 File f = new File(PNG_DESTINATION,filename);
				 
				 fos = new FileOutputStream(f);
				 
				 result = img.compress(Bitmap.CompressFormat.PNG, 100, fos) ? CODE_OK : CODE_FAIL;
			} catch (Throwable t) {
				t.printStackTrace();
				Log.e("", t.toString());
				result = CODE_FAIL;
			} finally {
				close(fos);
			}
		}
		
		return result;
	}
	
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
 
		// A read-only mount counts as available; writers also check isStorageWritable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
 
	public static boolean isStorageWritable() {
		String state = Environment.getExternalStorageState();
 
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/** Closes a stream that was opened; a stream left null was never opened. */
	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * The mkdirs result is ignored; if the folder cannot be made, the next file open throws and
	 * the caller reports failure or null.
	 */
	private static void assertFolderExists(File file) {

		if (!file.exists()) {
		  file.mkdirs();
		}
	}

	/**
	 * One column per array in data, in the order passed (min, max, avg), and one row per index of
	 * data[0].
	 */
	private static void writeDataOnStream(OutputStream out,
										  boolean battData,
										  int[]... data) 
		throws IOException {
		out.write((CSV_DELIM + "min"+CSV_DELIM+"max"+CSV_DELIM+"avg"+NEW_LINE).getBytes());
		out.write((CSV_DELIM+CSV_DELIM+CSV_DELIM+CSV_DELIM+NEW_LINE).getBytes());

		
		// Rows run from the last index down to 0: with five values the first row is labelled "20
		// min", the last "0 min" and the three between get an empty label cell. With one value the
		// only row reads "0 min", since i == 0 is tested first.
		for (int i=data[0].length-1; i>=0; i--) {
			//time line
			if (i == 0) {
				out.write("0 min;".getBytes());
			} else if (i == data[0].length-1) {
				out.write("20 min;".getBytes());
			} else {
				out.write(";".getBytes());
			}
			
			// Gives at least two decimals; the replace below turns any point in the text into a
			// comma.
			DecimalFormat df = new DecimalFormat("#,##");
			df.setMinimumFractionDigits(2);
			
			for (int k=0; k < data.length; k++ ) {
				int value = data[k][i];
				String text = battData ? df.format(ActReceiver.voltageOf(value)).replace(".", ",") : ActReceiver.rssiOf(value)+"%";
				out.write(String.valueOf(text + CSV_DELIM).getBytes());
			}
			out.write(NEW_LINE.getBytes());
		}
	}
	
	public static String[] getStoredConfigurations(ConfigType type) {
		// Stays null when storage is unavailable or anything fails, such as listFiles returning
		// null for an unreadable folder; callers must tell null from an empty array.
		String[] result = null;
		try {
			
			if (isStorageAvailable()) {
				
				assertFolderExists(CONFIG_DESTINATION);
				
				final String ending;
				
				// Any type other than Servo, including null, selects the mixer ending;
				// storeConfiguration and getConfiguration follow the same rule.
				if (type == ConfigType.Servo) {
					ending = SERVO_CONFIG_ENDING;
				} else {
					ending = MIXER_CONFIG_ENDING;
				}
				
				FilenameFilter cfgFilter = new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						// Servo files never match the mixer filter or the reverse, since a name
						// ending in ".cfgx" does not end in ".cfg".
						return filename.endsWith(ending);
					}
				};
				
				File[] cfgFiles = CONFIG_DESTINATION.listFiles(cfgFilter);
				result = new String[cfgFiles.length];  
				
				for (int i=0; i<result.length; i++) {
					// Every occurrence of the ending is removed, so "a.cfg" and "a.cfg.cfg" both
					// become "a".
					result[i] = cfgFiles[i].getName().replace(ending, "");
				}
			}
		} catch (Throwable t) {}
		
		return result;
	}
	
	public static int storeConfiguration(Configuration config, String name, ConfigType type) {
		int result;
		
		if (!isStorageAvailable()) {
			result = CODE_STORAGE_UNAVAILABLE;
		} else if (!isStorageWritable()) {
			result = CODE_STORAGE_NOT_WRITABLE;
		} else {
			// Preset so that any exception below, which is swallowed, leaves CODE_FAIL.
			result = CODE_FAIL;
			FileOutputStream fos = null;
			
			try {
				
				String ending;
				
				if (type == ConfigType.Servo) {
					ending = SERVO_CONFIG_ENDING;
				} else {
					ending = MIXER_CONFIG_ENDING;
				}
				
				assertFolderExists(CONFIG_DESTINATION);
				
				File file = new File(CONFIG_DESTINATION, name + ending);
				fos = new FileOutputStream(file);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(config);
				// Closing the object stream also closes fos; the finally block covers the
				// exception path.
				oos.close();
				
				result = CODE_OK;
				
			} catch (Throwable t) {
			} finally {
				close(fos);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the file is missing or unreadable or its contents are rejected; storage
	 * state is not checked.
	 */
	public static Configuration getConfiguration(String name, ConfigType type) {
		Configuration result = null;
		FileInputStream fis = null;
		
		try {
			
			String ending;
			
			if (type == ConfigType.Servo) {
				ending = SERVO_CONFIG_ENDING;
			} else {
				ending = MIXER_CONFIG_ENDING;
			}
			
			File file = new File(CONFIG_DESTINATION, name + ending);
			
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class descriptor read from the stream passes here, so a stream naming
					// any class outside CONFIG_CLASSES stops with an exception and the method
					// returns null.
					if (!CONFIG_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not part of a configuration");
					}
					return super.resolveClass(desc);
				}
			};
			result = (Configuration)ois.readObject();
			
		} catch (Throwable t) {
		} finally {
			close(fis);
		}
		
		return result;
	} 
	
	public enum ConfigType {
		Servo, Mixer
	}
}
