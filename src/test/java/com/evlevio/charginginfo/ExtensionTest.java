package com.evlevio.charginginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.a.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
	/** DashClock's part: the host binder that records what the extension sends it. */
	static class Host extends d {
		final List<ExtensionData> published = new ArrayList<ExtensionData>();
		boolean updateWhenScreenOn;

		@Override
		public void a(ExtensionData data) {
			published.add(data);
		}

		@Override
		public void a(String[] uris) {
		}

		@Override
		public void a(boolean updateWhenScreenOn) {
			this.updateWhenScreenOn = updateWhenScreenOn;
		}

		@Override
		public void a() {
		}
	}

	/** Finds the extension by DashClock's action, binds it and initializes it with the host. */
	static DashClockExtension.Connection connect(Context context, Host host) throws Exception {
		Intent action = new Intent("com.google.android.apps.dashclock.Extension");
		ResolveInfo found = context.getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA).get(0);
		assertEquals(2, found.serviceInfo.metaData.getInt("protocolVersion"));
		Class<? extends DashClockExtension> type = Class.forName(found.serviceInfo.name).asSubclass(DashClockExtension.class);
		DashClockExtension extension = Robolectric.buildService(type, action).create().get();
		DashClockExtension.Connection connection = (DashClockExtension.Connection) extension.onBind(action);
		connection.initialize(host, false);
		return connection;
	}

	@Test
	public void extensionAsksForScreenOnUpdatesAndPublishesTheCurrent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Host host = new Host();
		DashClockExtension.Connection connection = connect(context, host);
		assertTrue(host.updateWhenScreenOn);

		context.getSharedPreferences("currentWidgetPrefs", 0).edit().putString("0_text", "1060mA").commit();
		connection.update(0);
		ExtensionData data = host.published.get(0);
		assertTrue(data.visible());
		assertEquals(R.drawable.icon, data.icon());
		assertEquals("1060mA", data.a());
		assertEquals("ChargingInfo: 1060mA", data.b());
		assertEquals("The electric current the device is using (mA)", data.c());

		context.getSharedPreferences("currentWidgetPrefs", 0).edit().putString("0_text", "").commit();
		connection.update(0);
		assertFalse(host.published.get(1).visible());
	}
}
