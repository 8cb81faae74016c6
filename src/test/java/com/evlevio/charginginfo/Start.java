/*
 * Runs the whole app once, as its user would, and prints each screen's state instead of asserting.
 * It seeds a charging battery, opens settings and prints the preference tree, then backs out to
 * trigger an update. It prints the resulting notification and overlay, the home-screen widget
 * before and after a tap, and a DashClock update. It reuses the other tests' helpers, so their
 * order rules apply: battery before update, widget bound before the update that draws it, and
 * extension connected before onUpdate.
 */
package com.evlevio.charginginfo;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the app under Robolectric as its user does and prints what the user
 * sees. Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Recurses into categories, indenting two spaces per level; a preference with a null summary
	 * prints its title alone.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			System.out.println(indent + preference.getTitle() + (preference.getSummary() != null ? ": " + preference.getSummary() : ""));
			if (preference instanceof PreferenceGroup) print((PreferenceGroup) preference, indent + "  ");
		}
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set first so the update triggered by the back press below has battery data to format.
		UpdaterTest.battery(context, 50, BATTERY_STATUS_CHARGING, 1060000);

		CurrentWidgetConfigure settings = (CurrentWidgetConfigure) SettingsTest.open(context, null).get();
		System.out.println("== Settings screen");
		print(settings.getPreferenceScreen(), "  ");
		// The back press runs the updater, which posts the notification and requests the overlay
		// service.
		SettingsTest.pressBack(settings);

		// Notification 2 is the same id UpdaterTest reads for the updater's notification.
		Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
		System.out.println("== Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " | "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The overlay service start is only recorded, so the service is built here from the
		// captured intent and given that command.
		Intent overlayCommand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		OverlayService overlay = Robolectric.buildService(OverlayService.class, overlayCommand).create().startCommand(0, 1).get();
		// Newlines in the overlay text are replaced so it prints on one line.
		System.out.println("== Overlay: " + ((TextView) overlay.overlayView.findViewById(R.id.txview_value)).getText().toString().replace("\n", " | "));

		WidgetTest.addWidget(context);
		// The widget is bound after the first update, so a second update is sent to draw it;
		// view_2 enables another slot for the click below.
		context.getSharedPreferences("currentWidgetPrefs", 0).edit().putBoolean("view_2", true).commit();
		UpdaterTest.update(context);
		View widget = WidgetTest.widget(context);
		System.out.println("== Widget: " + WidgetTest.text(widget, R.id.text) + " | " + WidgetTest.text(widget, R.id.widget_status_text)
				+ " " + WidgetTest.text(widget, R.id.time_remaining_text));
		// The click moves the widget to the next enabled slot and redraws it.
		WidgetTest.click(widget);
		System.out.println("== Widget after a click on its image: " + WidgetTest.text(widget, R.id.text));

		// The extension is connected only now, so its initial update reflects the preferences that
		// the steps above stored.
		ExtensionTest.Host host = new ExtensionTest.Host();
		IExtension extension = ExtensionTest.connect(context, host);
		extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		ExtensionData data = host.next();
		System.out.println("== DashClock: update when screen on=" + host.updateWhenScreenOn + ", visible=" + data.visible()
				+ ", status=" + data.status() + ", title=" + data.expandedTitle() + ", body=" + data.expandedBody());
	}
}
