package com.evlevio.charginginfo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the launcher activity that the manifest names, as the launcher does. */
	private CurrentWidgetConfigure launch(Intent extras) throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) intent.putExtras(extras);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (CurrentWidgetConfigure) Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void launcherOpensWithEveryPreferenceTheCodeLooksUp() throws Exception {
		CurrentWidgetConfigure settings = launch(null);
		for (String key : new String[] { context.getString(R.string.pref_show_info_notification_state_key),
				context.getString(R.string.pref_show_info_overlay_state_key), context.getString(R.string.pref_temp_units_key),
				"widget_value_text_size_key", "widget_value_time_text_size_key", "overlay_text_size", "purchased_key",
				"upgrade_key", "help_key" }) {
			assertNotNull(key, settings.findPreference(key));
		}
	}
}
