/*
 * Finds and reads the battery current that the kernel exposes in files under /sys, returning it as
 * a Long, or null when nothing could be read. readCurrentFromDevice first tries a path remembered
 * in the "currentWidgetPrefs" shared preferences. It then tries model-specific paths, chosen by
 * substring matches on the lower-cased device model, and then a long list of generic paths; the
 * first file that exists decides the result. readCurrentFile, parseCurrentLine and
 * readSmemTextCurrent do the reading, for one-number files and for labelled multi-line files. A
 * non-zero reading from readCurrentFile saves its path and unit mode, so later calls can skip the
 * search.
 */
package com.evlevio.charginginfo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Locale;

public class CurrentReaderFactory {
	/**
	 * Lower-cased with the English locale so the contains checks below match whatever case or
	 * default locale the device uses.
	 */
	static final String deviceModel = Build.MODEL.toLowerCase(Locale.ENGLISH);
	/**
	 * Needed to read and write the shared preferences; readCurrentFromDevice skips the saved-path
	 * step when it is null.
	 */
	Context context = null;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            : Context class from calling object
	 */
	public CurrentReaderFactory(Context context) {
		this.context = context;
	}

	/**
	 * Reads the current of the device
	 * 
	 * @return current value as Long type, could be null
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public Long readCurrentFromDevice() {
		Log.v("Factory", "model=" + deviceModel);

		// check if the filepath is saved
		if (context != null) {
			// The path and mode stored here are the ones readCurrentFile saved after its last
			// non-zero reading; the default "none" means nothing has been stored yet.
			SharedPreferences prefs = context.getApplicationContext()
					.getSharedPreferences("currentWidgetPrefs", Context.MODE_PRIVATE);
			String filepath = prefs.getString("filepath", "none");
			if (!filepath.equals("none")) {
				Log.v("ReaderFactory", "using saved filepath");
				File file = new File(filepath);

				boolean inMicroamps = prefs.getBoolean("filemode", false);

				// A saved file that still exists ends the search, whatever it reads; if the file
				// has vanished, the search starts over with the model checks below.
				if (file.exists()) {
					return readCurrentFile(file, inMicroamps);
				}
			}
		}

		// ==== model specific section follows ====
		if (deviceModel.contains("gt-i9300") 
				|| deviceModel.contains("gt-i9300t")
				|| deviceModel.contains("gt-i9305")
				|| deviceModel.contains("gt-i9305n")
				|| deviceModel.contains("gt-i9305t")
				|| deviceModel.contains("shv-e210k")
				|| deviceModel.contains("shv-e210l")
				|| deviceModel.contains("shv-e210s")
				|| deviceModel.contains("sgh-t999")
				|| deviceModel.contains("sgh-t999l")
				|| deviceModel.contains("sgh-t999v")
				|| deviceModel.contains("sgh-i747")
				|| deviceModel.contains("sgh-i747m")
				|| deviceModel.contains("sgh-n064")
				|| deviceModel.contains("sc-06d")
				|| deviceModel.contains("sgh-n035")
				|| deviceModel.contains("sc-03e")
				|| deviceModel.contains("sch-j021")
				|| deviceModel.contains("scl21")
				|| deviceModel.contains("sch-r530")
				|| deviceModel.contains("sch-i535")
				|| deviceModel.contains("sch-s960l")
				|| deviceModel.contains("gt-i9308")
				|| deviceModel.contains("sch-i939")
				|| deviceModel.contains("sch-s968c")) {
			// Each branch returns as soon as its file exists, so the order of the branches is the
			// order of preference. A model that matches several lists, such as "gt-i9300" here and
			// in a list further down, is served by the first one.
			File file = new File("/sys/class/power_supply/battery/current_max");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}

		// Any model containing "one" takes this branch unless it contains "htc one x". For
		// example, "htc one" reads current_now here, while "htc one x" goes on to its
		// batt_attr_text branch further down.
		if (deviceModel.contains("nexus 7")
				|| (deviceModel.contains("one") && !deviceModel.contains("htc one x")) || deviceModel.contains("lg-d851")) {
			File file = new File("/sys/class/power_supply/battery/current_now");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}
		
		if (deviceModel.contains("sl930")) {
			File file = new File("/sys/class/power_supply/da9052-bat/current_avg");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}

		if (deviceModel.contains("sgh-i337") 
				|| deviceModel.contains("gt-i9505")
				|| deviceModel.contains("gt-i9500") 
				|| deviceModel.contains("sch-i545")
				|| deviceModel.contains("find 5")
				|| deviceModel.contains("sgh-m919")
				|| deviceModel.contains("sgh-i537")) {
			File file = new File("/sys/class/power_supply/battery/current_now");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}
		
		if (deviceModel.contains("cynus")) {
			File file = new File("/sys/devices/platform/mt6329-battery/FG_Battery_CurrentConsumption");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}
		
		if (deviceModel.contains("zp900") 
				|| deviceModel.contains("jy-g3") 
				|| deviceModel.contains("zp800") 
				|| deviceModel.contains("zp800h") 
				|| deviceModel.contains("zp810") 
				|| deviceModel.contains("w100")
				|| deviceModel.contains("zte v987")) {
			File file = new File("/sys/class/power_supply/battery/BatteryAverageCurrent");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}

		if (deviceModel.contains("gt-p31") || deviceModel.contains("gt-p51")) {
			File file = new File("/sys/class/power_supply/battery/current_avg");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}

		if (deviceModel.contains("htc one x")) {
			File file = new File("/sys/class/power_supply/battery/batt_attr_text");
			if (file.exists()) {
				// Both tokens are "I_MBAT", so a line such as "I_MBAT: 300" matches the
				// second-token check first and gives 300 as is; a zero reading then falls to the
				// first-token check, which returns 0. Values from parseCurrentLine are not saved
				// to preferences, so this search repeats on every call.
				Long currentValue = parseCurrentLine(
						file, "I_MBAT", "I_MBAT");
				if (currentValue != null) {
					return currentValue;
				}
			}
		}

		if (deviceModel.contains("wildfire s")) {
			File file = new File("/sys/class/power_supply/battery/smem_text");
			if (file.exists()) {
				Long currentValue = parseCurrentLine(
						file, "eval_current", "batt_current");
				if (currentValue != null) {
					return currentValue;
				}
			}
		}

		if (deviceModel.contains("triumph") 
				|| deviceModel.contains("ls670")
				|| deviceModel.contains("gt-i9300") 
				|| deviceModel.contains("sm-n9005")
				|| deviceModel.contains("gt-n7100")
				|| deviceModel.contains("sgh-i317")
				|| deviceModel.contains("sm-n7505")) {
			File file = new File("/sys/class/power_supply/battery/current_now");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}

		if (deviceModel.contains("desire hd") 
				|| deviceModel.contains("desire z")
				|| deviceModel.contains("inspire") 
				|| deviceModel.contains("pg41200")) {
			File file = new File("/sys/class/power_supply/battery/batt_current");
			if (file.exists()) {
				return readCurrentFile(file, false);
			}
		}

		// ==== generic section follows ====

		File file = new File("/sys/devices/platform/ds2784-battery/getcurrent");
		// The generic paths apply to every model, including those whose model-specific file was
		// missing. A true flag marks files whose number is divided by 1000 before use, so 1500000
		// becomes 1500.
		if (file.exists()) {
			return readCurrentFile(file, true);
		}
		
		file = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/ds2746-battery/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/devices/platform/tegra-i2c.4/i2c-4/4-0040/current1_input");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}
		
		file = new File("/sys/class/power_supply/bq27425_battery/charge_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/bq27541-bat/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/devices/platform/i2c-adapter/i2c-0/0-0036/power_supply/battery/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		// Unlike most checks around it, a null result here lets the search continue;
		// readSmemTextCurrent opens this same path itself.
		if (new File("/sys/class/power_supply/battery/smem_text").exists()) {
			Long currVal = readSmemTextCurrent();
			if (null != currVal) {
				return currVal;
			}
		}

		file = new File("/sys/class/power_supply/battery/batt_attr_text");
		if (file.exists()) {
			// A "batt_current" line is returned as read and a "batt_discharge_current" line is
			// returned negated; when neither yields a value, the search moves on.
			Long currentValue = parseCurrentLine(
					file, "batt_discharge_current", "batt_current");
			if (currentValue != null) {
				return currentValue;
			} // else : go on to read next file
		}

		file = new File("/sys/class/power_supply/battery/batt_current");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		// The current_now file is read in the divided mode only for "pb991"; other models read the
		// same path undivided near the end of the list.
		if (deviceModel.contains("pb991")) {
			file = new File("/sys/class/power_supply/battery/current_now");
			if (file.exists()) {
				return readCurrentFile(file, true);
			}
		}
		
		file = new File("/sys/class/power_supply/battery/batt_chg_current");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/battery/charger_current");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/max17042-0/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/bq27520/current_now");
		if (file.exists()) {
			return readCurrentFile(file, true);
		}

		file = new File("/sys/devices/platform/cpcap_battery/power_supply/usb/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/EcControl/BatCurrent");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/battery/batt_current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/battery/batt_current_adc");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/max170xx_battery/current_now");
		if (file.exists()) {
			return readCurrentFile(file, true);
		}

		file = new File("/sys/class/power_supply/ab8500_fg/current_now");
		if (file.exists()) {
			return readCurrentFile(file, true);
		}

		file = new File("/sys/class/power_supply/android-battery/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/ds2784-fuelgauge/current_now");
		if (file.exists()) {
			return readCurrentFile(file, true);
		}

		file = new File("/sys/class/power_supply/battery/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/Battery/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/sec-charger/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/devices/platform/msm-charger/power_supply/battery_gauge/current_now");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/devices/platform/battery/power_supply/battery/BatteryAverageCurrent");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/devices/platform/mt6320-battery/power_supply/battery/BatteryAverageCurrent");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/devices/platform/msm-battery/power_supply/battery/chg_current_adc");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/battery/current_avg");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/battery/BatteryAverageCurrent");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}

		file = new File("/sys/class/power_supply/battery/current_max");
		if (file.exists()) {
			return readCurrentFile(file, false);
		}
		
		// Reached only when no candidate file exists; an existing file that cannot be parsed has
		// already returned null above.
		Log.v("ReaderFactory", "no file found");
		return null;
	}

	/**
	 * Reads the given file for current value. if result is non-zero then
	 * stores the path location and read mode
	 * 
	 * @param file
	 *            : instance of file whose data has be read
	 * @param inMicroamps
	 *            : is the file data in microamps
	 * @return current value if read successfully else null
	 */
	public Long readCurrentFile(File file, boolean inMicroamps) {
		Long value = null;

		Log.v("CurrentReaderFactory", "Opened file=" + file.getPath());
		String output = null;
		FileInputStream fstream = null;
		try {
			// Only the first line is read, and Long.parseLong needs it to be a bare number: "-450"
			// parses, while "450 mA" or " 450" gives null.
			fstream = new FileInputStream(file);

			InputStreamReader ireader = new InputStreamReader(fstream);
			BufferedReader bReader = new BufferedReader(ireader);

			output = bReader.readLine();

			bReader.close();
			ireader.close();
			fstream.close();
		} catch (Exception e) {
			Log.e("CurrentWidget", e.getMessage());
			e.printStackTrace();
		} finally {
			// close repeats the close on the stream, so a failure before the explicit closes above
			// still releases the file.
			close(fstream);
		}

		if (null != output) {
			try {
				value = Long.parseLong(output);
			} catch (NumberFormatException e) {
				Log.e("CurrentWidget", e.getMessage());
			}

			// Integer division truncates toward zero: 1500000 becomes 1500 and -2500 becomes -2,
			// so any reading under 1000 in magnitude becomes 0 and is not saved below.
			if (inMicroamps && value != null)
				value = (value / 1000); // converting to milli-ampere
		}

		// if value is non-zero then store the filepath
		if (value != null && value != 0) {
			// A file that reads 0 is returned but not remembered. Storing the mode with the path
			// lets the saved-path step apply the same division later.
			SharedPreferences.Editor editor = context.getApplicationContext()
					.getSharedPreferences("currentWidgetPrefs", Context.MODE_PRIVATE).edit();
			editor.putString("filepath", file.getPath());
			editor.putBoolean("filemode", inMicroamps);
			// apply writes in the background and exists only from Gingerbread on; older releases
			// use the blocking commit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				editor.apply();
			else
				editor.commit();
		}
		return value;
	}

	
	/**
	 * Reads the I_MBAT value from /sys/class/power_supply/battery/smem_text
	 * 
	 * @return long value of mbat, null if not found
	 */
	public Long readSmemTextCurrent() {
		boolean isSuccessful = false;
		String line, mbatValue = null;
		Long result = null;
		BufferedReader bReader = null;
		FileReader fReader = null;
		try {
			// Stops at the first line containing "I_MBAT" and parses the text after "I_MBAT: ", so
			// "I_MBAT: -230" gives -230, with no unit change and nothing saved.
			fReader = new FileReader("/sys/class/power_supply/battery/smem_text");
			bReader = new BufferedReader(fReader);
			line = bReader.readLine();
			while (line != null) {
				if (line.contains("I_MBAT")) {
					mbatValue = line.substring(line.indexOf("I_MBAT: ")
							+ "I_MBAT: ".length());
					isSuccessful = true;
					break;
				}
				line = bReader.readLine();
			}
			bReader.close();
			fReader.close();
		} catch (Exception e) {
			Log.e("CurrentWidget", e.getMessage());
			e.printStackTrace();
		} finally {
			close(fReader);
		}

		// isSuccessful stays false when the file could not be opened or had no I_MBAT line, and
		// result then stays null.
		if (isSuccessful) {
			try {
				result = Long.parseLong(mbatValue);
			} catch (NumberFormatException e) {
				Log.e("CurrentWidget", e.getMessage());
			}
		}
		return result;
	}
	
	
	/**
	 * this will read the file and look for two different parameters of that
	 * file to get value of current
	 * 
	 * @param file
	 *            : instance of file who's current needs to be read
	 * @param firstToken
	 *            : the parameter whose value is returned as negative
	 * @param secondToken
	 *            : the parameter whose value is returned as it is
	 * @return current value if read successfully else null
	 */
	public Long parseCurrentLine(File file, String firstToken, String secondToken) {
		Long value = null;
		FileReader fReader = null;
		BufferedReader bReader = null;
		try {
			fReader = new FileReader(file);
			bReader = new BufferedReader(fReader);
			String line = bReader.readLine();
			// The labels add ": " so the number is cut from just after the label, while the bare
			// token is what a line must contain to be examined.
			String secondLabel = secondToken + ": ";
			String firstLabel = firstToken + ": ";
			while (line != null) {
				// The second-token check runs first on each line. A non-zero value ends the search
				// with that value, while a zero or unparsable value lets later lines replace it.
				if (line.contains(secondToken)) {
					String valueText = line.substring(line.indexOf(secondLabel)
							+ secondLabel.length());
					
					try {
						value = Long.parseLong(valueText);
						// a zero reading lets the search go on
						if (value != 0) {
							break;
						}
					} catch (NumberFormatException e) {
						Log.e("CurrentWidget", e.getMessage(), e);
					}
				}
				
				// A first-token line always ends the search and returns its magnitude as negative,
				// so "batt_discharge_current: 250" and "batt_discharge_current: -250" both give
				// -250. If it fails to parse, any earlier value is kept.
				if (line.contains(firstToken)) {
					String valueText = line.substring(line.indexOf(firstLabel)
							+ firstLabel.length());
					
					try {
						value = -1 * Math.abs(Long.parseLong(valueText));
					} catch (NumberFormatException e) {
						Log.e("CurrentWidget", e.getMessage(), e);
					}
					
					break;
				}
				
				line = bReader.readLine();
			}
			
		} catch (Exception e) {
			// On a read error the file is closed, and whatever value was found so far, possibly
			// null, is returned.
			Log.e("CurrentWidget", e.getMessage(), e);
			close(fReader);
			return value;
		}
		// Reached when the loop ends by break or at end of file; if neither token appeared, value
		// is still null.
		try {
			bReader.close();
			fReader.close();
		} catch (Exception e) {
			Log.e("CurrentWidget", e.getMessage(), e);
		}
		return value;
	}

	/** Closes the file that a read opened, also after an error; closing it again does nothing. */
	private static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception e) {
			Log.e("CurrentWidget", e.getMessage(), e);
		}
	}
}
