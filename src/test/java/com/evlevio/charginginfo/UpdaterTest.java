/*
 * Tests the Updater receiver and the overlay service it starts. battery fakes the device's sticky
 * battery broadcast and current, and update sends the receiver's broadcast and idles the main
 * looper so its work is done. Results are then read from the shared preference file, the next
 * alarm, notification 2 and the window manager's views. The tests cover the stored texts, time
 * estimates from the power profile or from measured level changes, and the measuring state on plug
 * and unplug. They also cover when alarms and displays end, current read from a device file, and
 * the overlay's text, drag and removal.
 */
package com.evlevio.charginginfo;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("currentWidgetPrefs", 0);

	/** The device's part: the sticky battery broadcast and the current that BatteryManager reports, in microamperes. */
	static void battery(Context context, int level, int status, int current) {
		// With scale 100, the level is already a percent; voltage 4200 is millivolts, shown as
		// 4.2V, and temperature 315 is tenths of a degree, shown as 31.5°C.
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_STATUS, status));
		// The updater divides this microampere value by 1000, so 1060000 shows as 1060mA and
		// -480000 as -480mA.
		shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, current);
	}

	/** Sends the update broadcast as the settings screen and the alarms do. */
	static void update(Context context) {
		// An explicit component delivers the broadcast to the receiver without any intent filter
		// matching.
		context.sendBroadcast(new Intent(context, Updater.class).setAction("com.evlevio.charginginfo.UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void write(File file, String text) throws Exception {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	private String text(int slot) {
		return prefs.getString(slot + "_text", null);
	}

	private ScheduledAlarm alarm() {
		return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	private Notification notification() {
		return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
	}

	private List<View> windowViews() {
		// The overlay adds its view through WindowManager, so the shadow's view list shows whether
		// it is on screen.
		return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews();
	}

	private static void command(ServiceController<OverlayService> controller, Intent intent) {
		// withIntent replaces the intent that the next startCommand delivers to the same service
		// instance.
		controller.withIntent(intent);
		controller.startCommand(0, 1);
	}

	@Test
	public void measuringUpdateStoresTheValuesAndSetsTheNextAlarm() {
		battery(context, 50, BATTERY_STATUS_CHARGING, 1060000);
		update(context);
		assertEquals("1060mA", text(0));
		assertEquals("50%", text(1));
		assertEquals("4.2V", text(2));
		assertEquals("31.5°C", text(3));
		assertTrue(prefs.getBoolean("is_charging", false));
		// 1000 mAh from the power profile: 0.5 * 1000 / 1000 * 60 * 1.2, truncated.
		assertEquals(1000.0, new PowerProfileWrapper(context).getBatteryCapacity(), 0);
		assertEquals("35m", prefs.getString("rem_time", null));
		// Charging reschedules on elapsed realtime 15 seconds ahead; the discharging update below
		// uses 30 seconds.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm().type);
		assertEquals(SystemClock.elapsedRealtime() + 15000, alarm().triggerAtTime);

		// Temperature unit 1 selects Fahrenheit: 31.5 * 9 / 5 + 32 = 88.7.
		prefs.edit().putString(context.getString(R.string.pref_temp_units_key), "1").commit();
		battery(context, 50, BATTERY_STATUS_DISCHARGING, -480000);
		update(context);
		assertEquals("88.7°F", text(3));
		// The sign of the current is kept, so discharge shows as negative.
		assertEquals("-480mA", text(0));
		// 20 mA assumed: 0.5 * 1000 / 20 * 60 minutes.
		assertEquals("1500 minutes", "1d 1h ", prefs.getString("rem_time_empty", null));
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm().triggerAtTime);
	}

	@Test
	public void plugAndUnplugResetTheMeasuringState() {
		// Stale measuring values from before the plug; the first charging update resets
		// measure_from to 0 and records the plug level.
		prefs.edit().putLong("measure_from", 123).putInt("rem_time_int", 77).commit();
		battery(context, 40, BATTERY_STATUS_CHARGING, 900000);
		update(context);
		assertEquals(0, prefs.getLong("measure_from", -1));
		assertEquals(40, prefs.getInt("pluged_at_level", 0));

		// A level change while charging starts measuring from the new level at the current time.
		battery(context, 41, BATTERY_STATUS_CHARGING, 900000);
		update(context);
		assertEquals(41, prefs.getInt("started_measure_level", 0));
		assertTrue(prefs.getLong("measure_from", 0) > 0);

		// Unplugging clears both timestamps, records the unplug level and stores is_charging as
		// false.
		battery(context, 41, BATTERY_STATUS_DISCHARGING, -300000);
		update(context);
		assertEquals(0, prefs.getLong("measure_from", -1));
		assertEquals(0, prefs.getLong("pluged_at", -1));
		assertEquals(41, prefs.getInt("unpluged_at_level", 0));
		assertFalse(prefs.getBoolean("is_charging", true));
	}

	@Test
	public void aLevelThatMovedSinceMeasuringStartedGivesTheMeasuredTime() {
		long now = System.currentTimeMillis();
		// Measuring started 600000 ms, ten minutes, ago at 50%, and the level is now 55%.
		prefs.edit().putBoolean("is_charging", true).putInt("pluged_at_level", 50).putInt("started_measure_level", 50)
				.putLong("measure_from", now - 600000).commit();
		battery(context, 55, BATTERY_STATUS_CHARGING, 1000000);
		update(context);
		// 45% to go at 5% per 10 minutes.
		assertEquals("1h 30m", prefs.getString("rem_time", null));

		// Discharge measured from 80% over 3000000 ms, fifty minutes, to 70% now.
		prefs.edit().putBoolean("is_charging", false).putInt("unpluged_at_level", 80).putInt("started_measure_level", 80)
				.putInt("measured_to_level", 0).putLong("measure_from", now - 3000000).commit();
		battery(context, 70, BATTERY_STATUS_DISCHARGING, -200000);
		update(context);
		// 70% left at 10% per 50 minutes.
		assertEquals("5h 50m", prefs.getString("rem_time_empty", null));

		// Estimates longer than 2^31 ms: 98% left at 2% per 13 hours, 97% to go at 1% per 7 hours.
		prefs.edit().putInt("unpluged_at_level", 100).putInt("started_measure_level", 100).putLong("measure_from", now - 46800000).commit();
		// 46800000 ms is 13 hours; 98 / 2 * 13 = 637 hours, which is 26 days and 13 hours.
		battery(context, 98, BATTERY_STATUS_DISCHARGING, -200000);
		update(context);
		assertEquals("26d 13h ", prefs.getString("rem_time_empty", null));
		// Measured from 2% over 25200000 ms, seven hours; 97 * 7 = 679 hours, which is 28 days and
		// 7 hours.
		prefs.edit().putBoolean("is_charging", true).putInt("pluged_at_level", 1).putInt("started_measure_level", 2)
				.putLong("measure_from", now - 25200000).commit();
		battery(context, 3, BATTERY_STATUS_CHARGING, 100000);
		update(context);
		assertEquals("28d 7h ", prefs.getString("rem_time", null));
	}

	@Test
	public void intervalZeroOrDischargingDisabledEndTheAlarmsAndRemoveTheDisplays() {
		battery(context, 50, BATTERY_STATUS_DISCHARGING, -300000);
		// With this notification state while discharging, the alarm is still set.
		prefs.edit().putString(context.getString(R.string.pref_show_info_notification_state_key), "0").commit();
		update(context);
		assertNotNull(alarm());
		// Turning discharging off stops the alarm, removes the notification and sends the overlay
		// service a command.
		prefs.edit().putBoolean("enabledischarging", false).commit();
		update(context);
		assertNull(alarm());
		assertNull(notification());
		Intent last = null;
		// Draining every started service leaves the last one sent, which carries Command 1.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) last = started;
		assertEquals(1, last.getIntExtra("Command", 0));

		// An interval of 0 also ends the alarm, even with discharging enabled.
		prefs.edit().putBoolean("enabledischarging", true).putString(context.getString(R.string.pref_interval_key_discharging), "0").commit();
		update(context);
		assertNull(alarm());
	}

	@Test
	public void currentIsReadFromTheSavedDeviceFile() throws Exception {
		File file = File.createTempFile("current_now", "");
		write(file, "-250000\n");
		// filemode makes the updater read the saved file; BatteryManager gets Integer.MIN_VALUE,
		// the value it reports for an unsupported property.
		prefs.edit().putString("filepath", file.getPath()).putBoolean("filemode", true).commit();
		battery(context, 60, BATTERY_STATUS_DISCHARGING, Integer.MIN_VALUE);
		update(context);
		assertEquals("-250mA", text(0));

		prefs.edit().clear().commit();
		CurrentReaderFactory reader = new CurrentReaderFactory(context);
		// With false, readCurrentFile still stores the path and leaves filemode false, as the next
		// two asserts check.
		assertEquals(Long.valueOf(-250000), reader.readCurrentFile(file, false));
		assertEquals(file.getPath(), prefs.getString("filepath", null));
		assertFalse(prefs.getBoolean("filemode", true));
		write(file, "batt_current: 0\nbatt_discharge_current: 310\n");
		// A zero batt_current falls back to the discharge line, whose value is negated.
		assertEquals(Long.valueOf(-310), reader.parseCurrentLine(file, "batt_discharge_current", "batt_current"));
		write(file, "batt_current: 450\nbatt_discharge_current: 310\n");
		// A nonzero batt_current is returned as read, and the discharge line is ignored.
		assertEquals(Long.valueOf(450), reader.parseCurrentLine(file, "batt_discharge_current", "batt_current"));
		file.delete();

		prefs.edit().clear().commit();
		// With cleared preferences, readCurrentFromDevice returns null here.
		assertNull(reader.readCurrentFromDevice());
		battery(context, 60, BATTERY_STATUS_CHARGING, 0);
		update(context);
		// A zero current is still formatted and stored as 0mA.
		assertEquals("0mA", text(0));
	}

	@Test
	public void notificationFollowsItsStateAndOpensTheSettings() throws Exception {
		battery(context, 50, BATTERY_STATUS_CHARGING, 1060000);
		update(context);
		Notification shown = notification();
		assertEquals("ChargingInfo", shown.extras.getString(Notification.EXTRA_TITLE));
		// The text joins the enabled values with " - ": current, voltage and time to full.
		assertEquals("1060mA - 4.2V - 35m", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent opens the settings activity.
		shown.contentIntent.send();
		assertEquals(CurrentWidgetConfigure.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// In state 2 the notification is hidden while charging and shown on discharge with the
		// chosen slots.
		prefs.edit().putString(context.getString(R.string.pref_show_info_notification_state_key), "2")
				.putBoolean("_notification_view_0", false).putBoolean("_notification_view_3", true)
				.putBoolean("not_remaining_time_empty_key", false).commit();
		update(context);
		assertNull(notification());
		battery(context, 50, BATTERY_STATUS_DISCHARGING, -300000);
		update(context);
		// Slot 0 off and slot 3 on give voltage and temperature; with time to empty off, the text
		// ends with a bare separator.
		assertEquals("4.2V - 31.5°C - ", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void overlayShowsUpdatesDragsAndIsRemoved() {
		// Transparency 60 is a percent: 255 * 60 / 100 = 153 alpha. The colour string is parsed
		// into the text colour int.
		prefs.edit().putString("overlay_transparency", "60").putString("overlaytextcolor", "-65536").commit();
		Updater.showOverlay(context, "1060mA");
		Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class, show).create();
		OverlayService service = controller.startCommand(0, 1).get();
		TextView value = service.overlayView.findViewById(R.id.txview_value);
		assertEquals("1060mA", value.getText().toString());
		assertEquals(-65536, value.getCurrentTextColor());
		// With no stored size, the text is 14sp converted to pixels.
		assertEquals(14 * context.getResources().getDisplayMetrics().scaledDensity, value.getTextSize(), 0.01);
		assertEquals(153, service.overlayView.getBackground().getAlpha());
		assertEquals(1, windowViews().size());

		command(controller, new Intent(show).putExtra("overtext", "900mA"));
		assertEquals("900mA", value.getText().toString());
		// Command 3 does not apply its text, and a null overtext keeps the previous text, so 900mA
		// stays.
		command(controller, new Intent(show).putExtra("Command", 3).putExtra("overtext", "1mA"));
		command(controller, new Intent(show).putExtra("overtext", (String) null));
		assertEquals("900mA", value.getText().toString());

		WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
		service.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A drag of 30 by 60 pixels moves the window's layout params to 80, 150.
		service.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 40, 70, 0));
		assertEquals(80, params.x);
		assertEquals(150, params.y);

		// clearOverlay only records a start command; delivering it drops the view, removes the
		// window and stops the service.
		Updater.clearOverlay(context, true);
		command(controller, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(service.overlayView);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, windowViews().size());
	}
}
