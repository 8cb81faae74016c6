/*
 * Refreshes the battery readout on each broadcast it receives. onReceive reads the current from
 * BatteryManager or a device reader, and reads level, voltage, temperature and status from the
 * sticky battery broadcast. It then estimates the minutes to full or to empty. Plug levels,
 * measure start times and the last remaining times live in the "currentWidgetPrefs"
 * SharedPreferences, so each call continues from the values the previous call stored. The results
 * feed a persistent notification and an overlay service, and are stored as text for updateWidget.
 * A one-shot alarm then sends the next update broadcast back to this receiver, so the cycle
 * repeats until it is turned off.
 */
package com.evlevio.charginginfo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class Updater extends BroadcastReceiver
{
	// Id of the notification, shared by showNotification and cancelNotification
	private static final int NOTIFY_ID = 2;

	/**
	 * Built only when BatteryManager gives no usable current, and replaced on each such call.
	 */
	CurrentReaderFactory	chargeReader	= null;
	/**
	 * Taken once per onReceive, so every time stored and every elapsed time computed in that call
	 * uses the same instant.
	 */
	long					nowMillis;

	/**
	 * Turns a minute count into a day/hour/minute string and leaves out zero parts: 1505 is 1 day
	 * with 65 left, giving "1d 1h 5m", while 0 gives an empty string. The value -1 is the marker
	 * onReceive uses for a full charge and prints "<3m".
	 */
	private static String formatMinutes(int minutes)
	{
		String retVal = "";
		if (minutes == -1)
		{
			retVal = "<3m";
		}
		else
		{
			int days = minutes / 1440;
			int hours = (minutes % 1440) / 60;
			int mins = minutes % 60;

			if (days != 0)
				retVal = Integer.toString(days) + "d ";

			if (hours != 0)
				retVal += Integer.toString(hours) + "h ";

			if (mins != 0)
				retVal += Integer.toString(mins) + "m";
		}

		return retVal;
	}

	/**
	 * Removes whatever notification is posted under the shared id, whatever its text.
	 */
	public static void cancelNotification(Context ctx)
	{
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(NOTIFY_ID);

	}
	
	/**
	 * Sets the main value and the remaining-time text sizes, in scaled pixels, from string
	 * preferences that default to 15 and 13. setTextViewTextSize exists only from Jelly Bean, so
	 * older versions keep the layout sizes.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static void applyTextSizes(Context ctx, RemoteViews remoteViews, SharedPreferences sp)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// The preference holds the size as a decimal string, so it must parse as an integer.
			int textSize = Integer.parseInt(sp.getString("widget_value_text_size_key", "15"));
			remoteViews.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_SP, textSize);

			int timetextSize = Integer.parseInt(sp.getString("widget_value_time_text_size_key", "13"));
			remoteViews.setTextViewTextSize(R.id.time_remaining_text, TypedValue.COMPLEX_UNIT_SP,
			        timetextSize);
		}
	}
	/**
	 * Posts the status notification, or replaces the one already posted; tapping it opens
	 * CurrentWidgetConfigure in a new task.
	 */
	public static void showNotification(Context ctx, String message)
	{
		Intent intent = new Intent(ctx.getApplicationContext(), CurrentWidgetConfigure.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
		        ctx);
		Notification n = builder.setContentTitle("ChargingInfo").setContentText(message)
		        .setSmallIcon(R.drawable.icon).setContentIntent(pIntent).build();

		// FLAG_NO_CLEAR keeps the notification when the user clears all notifications, so it goes
		// only through cancelNotification.
		n.flags |= Notification.FLAG_NO_CLEAR;

		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing the id replaces the earlier notification instead of stacking a new one.
		nm.notify(NOTIFY_ID, n);

	}

	/**
	 * Sends the stop command, Command 1, to OverlayService. A forced call always sends it; any
	 * other call sends it only while overlayDisabled is false.
	 */
	public static void clearOverlay(Context ctx, boolean force)
	{
		if (force)
		{
			Intent intent = new Intent(ctx, OverlayService.class);
			intent.putExtra("overtext", "stop");
			intent.putExtra("Command", 1);
			ctx.startService(intent);
			Log.v("clearOverlay", "force");
		}
		else if (overlayDisabled == false)
		{
			Intent intent = new Intent(ctx, OverlayService.class);
			intent.putExtra("overtext", "stop");
			intent.putExtra("Command", 1);
			ctx.startService(intent);
		}
	}
	/**
	 * Read only by non-forced clearOverlay calls.
	 */
	public static boolean overlayDisabled = false;

	/**
	 * Command 2 asks OverlayService to show the given text; onReceive sends one on each update
	 * while the overlay state allows it.
	 */
	public static void showOverlay(Context ctx, String overText)
	{
		Intent intent = new Intent(ctx, OverlayService.class);
		intent.putExtra("overtext", overText);
		intent.putExtra("Command", 2);
		ctx.startService(intent);
	}

	private Context	appContext;

	/**
	 * Rebuilds one widget from the values onReceive last stored, so it shows nothing newer than
	 * the latest update broadcast. If the id has no provider info, the widget is left unchanged.
	 */
	@SuppressLint("NewApi")
    void updateWidget(Context context, AppWidgetManager appWidgetManager,
	        int appWidgetId)
	{

		Log.v("Updater", "in MyUpdateAppWidget");

		SharedPreferences sp = context.getSharedPreferences("currentWidgetPrefs",
		        Context.MODE_PRIVATE);

		RemoteViews views;

		AppWidgetProviderInfo appWidgetProviderInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		if (appWidgetProviderInfo == null)
		{
			Log.v("Updater", "appWidgetProvider is null");
		}
		else
		{

			views = new RemoteViews(context.getPackageName(), R.layout.main_text);
			applyTextSizes(context, views, sp);

			// The stored flag, not a fresh reading, picks the charging or discharging look.
			boolean chargingVar = sp.getBoolean("is_charging", false);
			Log.v("Upadter", "in MyUpdateAppWidget, is charging=" + Boolean.toString(chargingVar));
			if (chargingVar)
			{

				views.setImageViewResource(R.id.status_image, R.drawable.socket_full);

				// Colours are stored as integer strings, and the default -1 is opaque white as an
				// ARGB int. Keys 1 and 2 colour the charging state, keys 3 and 4 the discharging
				// state.
				views.setTextColor(R.id.text, Integer.parseInt(sp.getString("widgettextcolor1", "-1")));

				views.setTextColor(R.id.time_remaining_text, Integer.parseInt(sp.getString("widgettextcolor2", "-1")));

				views.setTextViewText(R.id.widget_status_text, "Full in:");
				views.setTextViewText(R.id.time_remaining_text, sp.getString("rem_time", "0"));
			}
			else
			{
				views.setImageViewResource(R.id.status_image, R.drawable.socket_empty);

				views.setTextColor(R.id.text, Integer.parseInt(sp.getString("widgettextcolor3", "-1")));

				views.setTextColor(R.id.time_remaining_text, Integer.parseInt(sp.getString("widgettextcolor4", "-1")));

				views.setTextViewText(R.id.widget_status_text, "Empty in:");
				views.setTextViewText(R.id.time_remaining_text,
				        sp.getString("rem_time_empty", "0"));
			}

			// The per-widget view index selects which stored "<n>_text" string is shown. onReceive
			// writes 0 current, 1 level, 2 voltage and 3 temperature; any other index falls back
			// to "0 Am".
			String currentViewValue = Integer.toString(sp.getInt("current_view_" + Integer.toString(appWidgetId), 0));
			views.setTextViewText(R.id.text, sp.getString(currentViewValue + "_text", "0 Am"));

			// Register an onClickListener

			Intent intent = new Intent(context.getApplicationContext(), CurrentWidget.class);

			intent.setAction("CURRENT_WIDGET_SWITCH_VIEW");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The per-widget data URI makes each widget's intent distinct, so their PendingIntents
			// with request code 0 are not merged and each tap carries its own id.
			intent.setData(Uri.withAppendedPath(Uri.parse("droidrm://widget/id/"), String.valueOf(appWidgetId)));

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
			        0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.status_image, pendingIntent);
			// With discharging display turned off, only the status image stays visible while
			// discharging.
			if (!chargingVar && sp.getBoolean("enabledischarging", true) == false)
			{
				views.setViewVisibility(R.id.widget_status_text, View.GONE);
				views.setViewVisibility(R.id.time_remaining_text, View.GONE);
				views.setViewVisibility(R.id.text, View.GONE);
			}
			else
			{
				views.setViewVisibility(R.id.widget_status_text, View.VISIBLE);
				views.setViewVisibility(R.id.time_remaining_text, View.VISIBLE);
				views.setViewVisibility(R.id.text, View.VISIBLE);
			}

			// Update specified widget with new RemoteViews
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Runs one update cycle in a fixed order: readings, then plug/unplug and measurement state,
	 * then remaining time, outputs, stored texts and the next alarm, and last the widget, which
	 * reads those stored texts.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent currentIntent) {
		Log.d("Updater", "UPDATER!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("currentWidgetPrefs", Context.MODE_PRIVATE);
		appContext = context;	//'set reference to parent context
		Long currentReading = null;
		// Integer.MIN_VALUE stays as the no-reading marker on versions before Lollipop.
		int currentNow = Integer.MIN_VALUE;
		String currentString = "0 Am", voltageString = "0 Am", temperatureString = "0 Am", levelString = "0 Am";
		boolean chargingVar = false, isFull = false;
		int level = -1, temperature = 0, voltage = 0;
		long current = 0;

		nowMillis = System.currentTimeMillis();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			BatteryManager bm = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
			currentNow = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
			Log.v("Updater", "currentNow=" + Integer.toString(currentNow));
			// Integer.MIN_VALUE means the property is unsupported. Zero is also treated as no
			// reading and falls back to the device reader. The value is in microamperes.
			if (currentNow != Integer.MIN_VALUE && currentNow != 0)
			{
				// Converts microamperes to milliamperes, so -450000 becomes -450; the sign is kept
				// and later decides how the value is shown.
				currentReading = Long.valueOf(currentNow / 1000);
			}
		}

		// fall back to the device reader when the battery manager gave no usable current
		if (currentReading == null)
		{
			chargeReader = new CurrentReaderFactory(context);
			currentReading = chargeReader.readCurrentFromDevice();
		}

		// A null result from the device reader counts as 0 mA.
		current = currentReading != null ? currentReading.longValue() : 0L;

		//'get Intent object from parent context to retrieve sticky battery_changed broadcast data
		try
		{
			//'read sticky intent data
			Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if(batteryIntent != null)
			{
				// Scales the level to percent, so level 45 with scale 50 gives 90. Without the
				// sticky intent, level stays -1 and the strings keep "0 Am".
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				level = (int) (100 * batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (float) scale);	//'extract battery level
				levelString = String.valueOf(level) + "%";
				voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				// Voltage arrives in millivolts, so 4200 shows as "4.2V".
				voltageString = Float.toString(voltage/1000f) + "V";
				temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				// Temperature arrives in tenths of a degree Celsius: 315 gives "31.5°C", or
				// "88.7°F" when the units preference is "1".
				if(sp.getString(context.getString(R.string.pref_temp_units_key), "0").equals("1"))
				{
					temperatureString = String.format(Locale.ENGLISH, "%.1f°F", temperature / 10f * 1.8 + 32);
				}
				else
				{
					temperatureString = String.format(Locale.ENGLISH, "%.1f°C", temperature / 10f);
				}
				// Only the charging status counts as charging; full, discharging and not charging
				// all take the discharge path, and full also sets isFull.
				chargingVar = (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING);
				isFull = (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_FULL);
			}
		}
		catch(Exception e)
		{
			Log.e("CurrentWidget", e.getMessage());
			e.printStackTrace();
		}

		SharedPreferences.Editor ed = sp.edit();
		// On the first run the stored flag is set opposite to the reading, so the transition
		// checks below treat this call as a plug or unplug and set up the measurement keys.
		if(!sp.contains("is_charging"))
		{
			//'simulate charging status change
			Log.v("Updater", "simulate plug-unlug");
			if(chargingVar)
			{
				ed.putBoolean("is_charging", false);
			}
			else
			{
				ed.putBoolean("is_charging", true);		//'store charging status
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				// apply updates the in-memory preferences at once, so the reads below already see
				// the simulated flag.
				ed.apply();
			}
			else
			{
				ed.commit();
			}
		}
		Log.v("Updater", "charging=" + Boolean.toString(chargingVar));
		Log.v("Updater", "pluged-level=" + Integer.toString(sp.getInt("pluged_at_level", -100)) + "unpluged-level=" + Integer.toString(sp
			.getInt("unpluged_at_level", -100)) + " currentlevel= " + Integer.toString(level) + " measurefrom=" + Long.toString(sp.getLong(
			"measure_from", 0)));
		int remTime = sp.getInt("rem_time_int", 0), empRemTime = sp.getInt("rem_time_empty_int", 0);
		Log.v("Updater", "rem time=" + Integer.toString(remTime));
		Log.v("Updater", "rem time empty=" + Integer.toString(empRemTime));
		// On a plug-in, records the time and level, clears the measurement and both remaining
		// times, and restarts the countdown clock.
		if(!sp.getBoolean("is_charging", false) && chargingVar)
		{
			ed.putLong("pluged_at", nowMillis);
			ed.putInt("pluged_at_level", level);
			ed.putLong("unpluged_at", 0);
			ed.putLong("measure_from", 0);	//'(re)set value of measure from back to 0
			ed.putInt("measured_to_level", 0);
			ed.putInt("started_measure_level", 0);		//'store level when started measure
			ed.putInt("rem_time_int", 0);		//'reset remaining time
			ed.putInt("rem_time_empty_int", 0);		//'reset remaining time empty
			ed.putLong("updatedAT", nowMillis);
			empRemTime = remTime = 0;
		}
		else if(sp.getBoolean("is_charging", false) && !chargingVar)
		{
			ed.putInt("unpluged_at_level", level);
			ed.putLong("pluged_at", 0);
			ed.putLong("measure_from", 0);
			ed.putInt("measured_to_level", 0);
			ed.putInt("started_measure_level", 0);
			ed.putInt("rem_time_int", 0);		//'reset remaining time
			ed.putInt("rem_time_empty_int", 0);	//'reset remaining time
			ed.putLong("updatedAT", nowMillis);
			remTime = empRemTime = 0;
		}
		else if(chargingVar && sp.getLong("measure_from", 0) == 0 && sp.getInt("pluged_at_level", 200) <= level - 1)
		{
			//'if measure not started
			ed.putLong("measure_from", nowMillis);
			ed.putInt("started_measure_level", level);
			Log.v("Updater", "measure_from=" + Long.toString(nowMillis));
		}
		else if(!chargingVar && sp.getLong("measure_from", 0) == 0 && sp.getInt("unpluged_at_level", 200) >= level + 1)
		{
			//'if measure not started
			ed.putLong("measure_from", nowMillis);
			ed.putInt("started_measure_level", level);	//'store level when start measure
			Log.v("Updater", "measure_from=" + Long.toString(nowMillis));
		}

		// Applied here so the checks below read the measure start just written. The same editor is
		// reused, and the final apply persists its later puts.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			ed.apply();
		}

    else
    {
			ed.commit();
		}

		// A measured charging estimate needs the level at least two points above the plug level,
		// above the level at measure start, and new since the last estimate. measured_to_level
		// stops the same level from being measured twice.
		if(chargingVar && sp.getLong("measure_from", 0) != 0 && sp.getInt("pluged_at_level", -100) <= level - 2 && sp.getInt("measured_to_level", -100) != level && sp
			.getInt("started_measure_level", 100) < level)
		{
			int measuredLevels;
			int to_charge = 100 - level;		//'percentage to complete charge
			try
			{
				measuredLevels = level - sp.getInt("started_measure_level", 0);
				long chargedtime = nowMillis - sp.getLong("measure_from", 0);
				Log.v("Updater", "measurd chargedtime=" + Long.toString(chargedtime));
				// measuredLevels is positive because of the started_measure_level < level check.
				// Started at 50, now 55 after 600000 ms: 45 * 600000 / 5 = 5400000 ms, or 90 minutes.
				long remainingMillis = to_charge * chargedtime / measuredLevels;
				Log.v("Updater", "measurd remtime=" + Long.toString(remainingMillis));
				ed.putInt("measured_to_level", level);
				Log.v("Updater", "measurd time secs=" + Long.toString(remainingMillis / 1000) + " current time=" + Long.toString(nowMillis));
				// Kept in whole minutes; the result is stored in rem_time_int and counted down by
				// later calls.
				remTime = (int) (remainingMillis / (60 * 1000));

			}
			catch(Exception e)
			{
			}
		}
		// This is the discharging mirror: the level must be at least two points below the unplug
		// level and below the level at measure start.
		if(!chargingVar && sp.getLong("measure_from", 0) != 0 && sp.getInt("unpluged_at_level", -100) >= level + 2 && sp.getInt("measured_to_level", -100) != level && sp
			.getInt("started_measure_level", -100) > level)
		{
			try
			{
				int measuredLevels = sp.getInt("started_measure_level", 0) - level;
				long emptiedtime = nowMillis - sp.getLong("measure_from", 0);
				Log.v("Updater", "measurd emptiedtime=" + Long.toString(emptiedtime));
				// Time left is the level times the time per point: started at 80 and now 78 after
				// 1200000 ms gives 78 * 1200000 / 2 = 46800000 ms, or 780 minutes.
				long remainingMillis = level * emptiedtime / measuredLevels;
				Log.v("Updater", "measurd remtime empty=" + Long.toString(remainingMillis));
				ed.putInt("measured_to_level", level);
				Log.v("Updater", "measurd time secs=" + Long.toString(remainingMillis / 1000) + " current time=" + Long.toString(nowMillis));
				empRemTime = (int) (remainingMillis / (60 * 1000));

			}
			catch(Exception e)
			{
			}
		}

		// While discharging, a negative reading is shown with its minus sign and a zero or
		// positive one as "0mA"; while charging, the raw value is shown.
		if(!chargingVar)
		{
			if(current < 0)
			{
				current *= -1;
				currentString = "-" + Long.toString(current) + "mA";
			}
			else
			{
				currentString = "0mA";
			}
		}
		else
		{
			currentString = Long.toString(current) + "mA";
		}
		// A capacity of 0 is treated as unknown and replaced by 2000 below.
		double battCap = new PowerProfileWrapper(appContext).getBatteryCapacity();
		Log.i("updater", "batt_cap=" + Double.toString(battCap));
		// With no measured time yet, the charging time is estimated from capacity and current, and
		// readings under 300 are taken as 400.
		if(chargingVar && remTime == 0)
		{
			if(current < 300)
			{
				//'if current not detected properly
				current = 400;
			}
			if(battCap == 0)
			{
				battCap = 2000;
			}
			long current2 = current - 60;
			// Takes the fraction left, times capacity over (current - 60) rounded to two places,
			// times 60 and 1.2, then truncates. Level 40, capacity 3000 and current 1000 give 0.6
			// * 3.19 * 60 * 1.2, about 137.8, so 137 minutes.
			remTime = (new BigDecimal(100 - level)).divide(new BigDecimal(100)).multiply((new BigDecimal(battCap).divide(new BigDecimal(current2), 2, RoundingMode.HALF_UP))).multiply(new BigDecimal(60)).multiply(new BigDecimal(1.2)).intValue();

			Log.i("updater", "remtime=" + Integer.toString(remTime));
		}
		else if(chargingVar)
		{
			//'if rem time already calculated
			int diffc = (int) (nowMillis - sp.getLong("updatedAT", nowMillis)) / (60 * 1000);
			//'difference in mins
			if(diffc >= 1)
			{
				//'if differene of atleast 1 minute
				remTime = remTime - diffc;
				ed.putLong("updatedAT", nowMillis);
				Log.i("updater", "remtime2=" + Integer.toString(remTime));
			}
		}

		// With no measured time, capacity is divided by a fixed 20: level 50 and capacity 3000
		// give 0.5 * 150.00 * 60 = 4500 minutes.
		if(!chargingVar && empRemTime == 0)
		{
			if(battCap == 0)
			{
				battCap = 2000;
			}
			empRemTime = (new BigDecimal(level)).divide(new BigDecimal(100)).multiply((new BigDecimal(battCap).divide(new BigDecimal(20), 2, RoundingMode.HALF_UP))).multiply(new BigDecimal(60)).intValue();
			Log.i("updater", "remtime_empty=" + Integer.toString(empRemTime));
		}
		else if(!chargingVar)
    {
			// While full, the countdown is held by moving updatedAT forward without subtracting.
			if(!isFull)
      {
				//'if rem time already calculated
				final int diffc = (int) (nowMillis - sp.getLong("updatedAT", nowMillis)) / (60 * 1000);
				//'difference in mins
				if(diffc >= 1)
        {
					//'if differene of atleast 1 minute
					empRemTime = empRemTime - diffc;
					ed.putLong("updatedAT", nowMillis);
					Log.i("updater", "remtime_empty2=" + Integer.toString(empRemTime));
				}
			}
      else
      {
				ed.putLong("updatedAT", nowMillis);
			}
		}

		// Countdowns can pass zero, so both are floored at 0 before they are shown or stored.
		if(empRemTime < 0)
    {
			empRemTime = 0;
		}
		if(remTime < 0)
    {
			remTime = 0;
		}
		int show_remTime = 0;
		if(chargingVar)
		{
			show_remTime = remTime;
		}
    else
    {
			show_remTime = empRemTime;
		}
		// At level 100 while charging, -1 makes formatMinutes print "<3m".
		if(chargingVar && level == 100)
    {
			show_remTime =  -1;
		}


		// State 0 shows the notification always, 1 only while charging and 2 only while
		// discharging; any other value removes it.
		int iShowInfoNotificationState = Integer.parseInt(sp.getString(context.getString(R.string.pref_show_info_notification_state_key), "1"));

		if (iShowInfoNotificationState == 0 || (chargingVar && iShowInfoNotificationState == 1) ||  (!chargingVar && iShowInfoNotificationState == 2))
		{
			// Joins the enabled parts with " - ", then adds the remaining time that matches the
			// current state.
			String notTextRaw = 
				(sp.getBoolean("_notification_view_0", true) ? (currentString + " - ") : "") +
				(sp.getBoolean("_notification_view_1", false) ? (levelString + " - ") : "") + (sp.getBoolean("_notification_view_2", true) ? (voltageString + " - ") : "") + 
				(sp.getBoolean("_notification_view_3", false) ? (temperatureString + " - ") : "")
			+(chargingVar && sp.getBoolean("not_rem_time_charging_key", true) ? formatMinutes(show_remTime) : "")
			+(chargingVar == false && sp.getBoolean("not_remaining_time_empty_key", true) ? formatMinutes(show_remTime) : "");
			showNotification(context, notTextRaw);
		}

		else
		{
			cancelNotification(context);
		}

		final int iShowInfoOverlayState = Integer.parseInt(sp.getString(context.getString(R.string.pref_show_info_overlay_state_key), "1"));

		Log.v("updater", "InfoOverSTate=" + Integer.toString(iShowInfoOverlayState));

		// Uses the same state rule as the notification; otherwise it does a non-forced clear,
		// which overlayDisabled can suppress.
		if (iShowInfoOverlayState == 0 || (chargingVar && iShowInfoOverlayState == 1) ||  (!chargingVar && iShowInfoOverlayState == 2))
		{
			String overTextRaw =
				(sp.getBoolean("overlay_view_0", true) ? (currentString + "\n") : "") +
				(sp.getBoolean("overlay_view_1", false) ? (levelString + "\n") : "") + (sp.getBoolean("overlay_view_2", true) ? (voltageString + "\n") : "") + (sp.getBoolean("overlay_view_3", false) ? (temperatureString + "\n") : "")
			+ (chargingVar && sp.getBoolean("overlay_rem_time_charging_key", true) ? formatMinutes(show_remTime) : "")
			+ (!chargingVar && sp.getBoolean("overlay_remaining_time_empty_key", true) ? formatMinutes(show_remTime) : "");

			showOverlay(context, overTextRaw);
		}
		else
		{
			clearOverlay(context, false);
		}

		// Stores the texts for updateWidget, keyed by view index.
		ed.putString("0_text", currentString);
		ed.putString("1_text", levelString);
		ed.putString("2_text", voltageString);
		ed.putString("3_text", temperatureString);

		// Both strings hold the time for the current state only. updateWidget reads rem_time while
		// charging and rem_time_empty otherwise, so each matches what it shows.
		ed.putString("rem_time", formatMinutes(show_remTime));
		// The integer times are what the next call counts down or replaces.
		ed.putInt("rem_time_int", remTime);
		ed.putString("rem_time_empty", formatMinutes(show_remTime));
		ed.putInt("rem_time_empty_int", empRemTime);
		ed.putBoolean("is_charging", chargingVar);
		ed.putBoolean("is_full", isFull);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    {
			ed.apply();
		}
    else
    {
			ed.commit();
		}

		// Delay until the next update, in seconds. It defaults to 15 while charging and 30 while
		// discharging, and is 15 when the preference fails to parse.
		long interval = 15;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try
		{
			if(chargingVar)
      {
				interval = Long.parseLong(sp.getString(context.getString(R.string.pref_interval_key_charging), "15"));
			}
      else
      {
				interval = Long.parseLong(sp.getString(context.getString(R.string.pref_interval_key_discharging), "30"));
			}
		}
		catch(Exception e)
		{
			interval = 15;	//'default
			Log.e("CurrentWidget", e.getMessage());
			e.printStackTrace();
		}

		Intent intent_upd = new Intent(context.getApplicationContext(), Updater.class);
		intent_upd.setAction("com.evlevio.charginginfo.UPDATE");
		// The action and request code are the same each time, so FLAG_UPDATE_CURRENT reuses one
		// PendingIntent. set replaces the pending alarm, and cancel matches it.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent_upd, PendingIntent.FLAG_UPDATE_CURRENT);

		if(interval > 0 && (chargingVar || !chargingVar && sp.getBoolean("enabledischarging", true)))
    {
			// ELAPSED_REALTIME does not wake the device, so an update due while it sleeps waits
			// until it wakes.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (interval * 1000), pi);
			Log.v("Upater", "alarm set to " + Long.toString(interval));
		}
    else
    {
			//cancel any active alarm and clear notification and overlay
			alarmManager.cancel(pi);
			// With no next alarm the cycle stops, so the notification is removed and the overlay
			// is stopped with force, ignoring overlayDisabled.
			cancelNotification(context);
			clearOverlay(context, true);
		}

        AppWidgetManager awm = AppWidgetManager.getInstance(context);

        // Get all ids
        ComponentName thisWidget = new ComponentName("com.evlevio.charginginfo", "com.evlevio.charginginfo.CurrentWidget");

        int[] allWidgetIds = awm.getAppWidgetIds(thisWidget);
        // Only the first CurrentWidget instance is refreshed, after all stored values are written.
        if (allWidgetIds != null && allWidgetIds.length > 0)
        {
        	Log.v("Updater", "before calling MyupdateAppWidget");
        	updateWidget(context.getApplicationContext(), awm, allWidgetIds[0]);

        }
	}
}
