/*
 * Tests the home-screen widget provider. addWidget reads the provider XML named in the manifest,
 * installs it in the AppWidgetManager shadow and binds widget id 1. widget then returns the view
 * last drawn for that id. Updates come through UpdaterTest's helpers, so the widget must be bound
 * before an update can draw it. The tests check the charging and discharging texts and image, slot
 * cycling on image clicks, ignored switch requests for ids that are missing or unbound, and alarm
 * cancelling on delete.
 */
package com.evlevio.charginginfo;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("currentWidgetPrefs", 0);

	/** The home screen's part: installs the provider from the XML that the manifest names and binds widget 1. */
	static void addWidget(Context context) throws Exception {
		ComponentName provider = new ComponentName(context, CurrentWidget.class);
		ActivityInfo receiver = context.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
		XmlResourceParser xml = receiver.loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Skips to the first start tag, the provider element; only its initialLayout attribute is
		// used.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		// Read from the Android XML namespace; a missing attribute gives 0.
		info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		shadowOf(manager).addInstalledProvider(info);
		shadowOf(manager).bindAppWidgetId(1, provider);
	}

	/** What the home screen shows for widget 1. */
	static View widget(Context context) {
		return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(1);
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int image(View widget) {
		// The shadow records the resource the drawable was created from, so the image is compared
		// by resource id.
		return shadowOf(((ImageView) widget.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
	}

	static void click(View widget) {
		widget.findViewById(R.id.status_image).performClick();
		// The click sends a broadcast; idling delivers it, and the widget is redrawn before the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateDrawsTheWidgetAndAClickCyclesTheEnabledSlots() throws Exception {
		addWidget(context);
		// view_2 enables a second slot; the colour is stored as a string and drawn as the same
		// int.
		prefs.edit().putBoolean("view_2", true).putString("widgettextcolor1", "-65536").commit();
		UpdaterTest.battery(context, 50, BATTERY_STATUS_CHARGING, 1060000);
		UpdaterTest.update(context);
		View widget = widget(context);
		assertEquals("1060mA", text(widget, R.id.text));
		assertEquals("Full in:", text(widget, R.id.widget_status_text));
		assertEquals("35m", text(widget, R.id.time_remaining_text));
		// The charging image and the Full in: label go together with the time to full.
		assertEquals(R.drawable.socket_full, image(widget));
		assertEquals(-65536, ((TextView) widget.findViewById(R.id.text)).getCurrentTextColor());

		// From slot 0, the click moves to the next enabled slot, 2.
		click(widget);
		assertEquals("4.2V", text(widget, R.id.text));
		click(widget);
		assertEquals("the only enabled slot stays", "4.2V", text(widget, R.id.text));
		// Enabling view_1 lets the next click wrap from slot 2 back around to slot 1.
		prefs.edit().putBoolean("view_1", true).commit();
		click(widget);
		assertEquals("wraps around", "50%", text(widget, R.id.text));
	}

	@Test
	public void dischargingShowsTimeToEmptyAndHidesTheTextsWhenDisabled() throws Exception {
		addWidget(context);
		UpdaterTest.battery(context, 50, BATTERY_STATUS_DISCHARGING, -300000);
		UpdaterTest.update(context);
		View widget = widget(context);
		assertEquals("Empty in:", text(widget, R.id.widget_status_text));
		// The time to empty is the same 1d 1h that UpdaterTest gets for 50% while discharging.
		assertEquals("1d 1h ", text(widget, R.id.time_remaining_text));
		assertEquals(R.drawable.socket_empty, image(widget));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.text).getVisibility());

		prefs.edit().putBoolean("enabledischarging", false).commit();
		UpdaterTest.update(context);
		// With discharging off, the update hides the value and time texts instead of blanking
		// them.
		assertEquals(View.GONE, widget.findViewById(R.id.text).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.time_remaining_text).getVisibility());
	}

	@Test
	public void switchWithoutAValidWidgetIdChangesNothing() throws Exception {
		addWidget(context);
		prefs.edit().putBoolean("view_3", true).commit();
		// Without an id extra, the switch request is ignored.
		new CurrentWidget().onReceive(context, new Intent("CURRENT_WIDGET_SWITCH_VIEW"));
		new CurrentWidget().onReceive(context, new Intent("CURRENT_WIDGET_SWITCH_VIEW").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));
		// Id 9 is not bound, so no current_view entry is written for it.
		assertFalse(prefs.contains("current_view_9"));
		new CurrentWidget().onReceive(context, new Intent("CURRENT_WIDGET_SWITCH_VIEW").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
		// For the bound id 1, with only view_3 enabled, the switch moves to slot 3.
		assertEquals(3, prefs.getInt("current_view_1", 0));
	}

	@Test
	public void deletingTheWidgetCancelsItsAlarm() {
		// PendingIntent matching compares action, data and component, so this intent must match
		// the one the provider's alarm for widget 4 uses for cancel to find it.
		Intent intent = new Intent(context, CurrentWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setData(Uri.parse("droidrm://widget/id/4"));
		AlarmManager alarms = context.getSystemService(AlarmManager.class);
		alarms.set(AlarmManager.ELAPSED_REALTIME, 1000, PendingIntent.getBroadcast(context, 0, intent, 0));
		// Deleting widget 4 cancels its pending alarm, leaving none scheduled.
		new CurrentWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
