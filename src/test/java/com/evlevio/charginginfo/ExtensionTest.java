/*
 * Tests the DashClock extension through its binder, as DashClock would reach it. connect finds the
 * service that answers DashClock's action and checks that it declares protocol version 2. It then
 * builds the service and registers a package carrying the signature the extension compares callers
 * against. It maps a calling uid to that package before binding and initializing, so the
 * extension's caller check passes. Host records the extension's callbacks, and published updates
 * arrive on a queue because the extension sends them from its own thread. The test writes a
 * current text into the app's preference file, requests updates and checks the published data.
 */
package com.evlevio.charginginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
	/** DashClock's part: the host binder that records what the extension sends it. */
	static class Host extends IExtensionHost.Stub {
		/**
		 * Filled by publishUpdate on the extension's thread and drained by next on the test
		 * thread; the blocking queue lets next wait for an item added from the other thread.
		 */
		final BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<ExtensionData>();
		/**
		 * Defaults to false, so the assertion after connect only holds if the extension called
		 * setUpdateWhenScreenOn(true) during initialization.
		 */
		boolean updateWhenScreenOn;

		@Override
		public void publishUpdate(ExtensionData data) {
			published.add(data);
		}

		/**
		 * Watch URIs are accepted and ignored; no assertion depends on them.
		 */
		@Override
		public void addWatchContentUris(String[] uris) {
		}

		@Override
		public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
			this.updateWhenScreenOn = updateWhenScreenOn;
		}

		@Override
		public void removeAllWatchContentUris() {
		}

		/** The next update, which the extension sends from its own thread. */
		ExtensionData next() throws InterruptedException {
			// Returns null if nothing arrives within ten seconds, so a missing update fails on the
			// caller's first accessor instead of hanging the test.
			return published.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * Finds the extension by DashClock's action, binds it and initializes it with the host, calling
	 * as the DashClock app, which the extension checks by its signing key.
	 */
	static IExtension connect(Context context, Host host) throws Exception {
		Intent action = new Intent(DashClockExtension.ACTION_EXTENSION);
		// get(0) takes the first matching service; if the manifest declares none, this throws
		// IndexOutOfBoundsException.
		ResolveInfo found = context.getPackageManager().queryIntentServices(action, PackageManager.GET_META_DATA).get(0);
		// Bundle.getInt returns 0 for a missing key, so a service without protocolVersion fails
		// here too.
		assertEquals(2, found.serviceInfo.metaData.getInt("protocolVersion"));
		// asSubclass throws ClassCastException if the declared service is not a
		// DashClockExtension.
		Class<? extends DashClockExtension> type = Class.forName(found.serviceInfo.name).asSubclass(DashClockExtension.class);
		DashClockExtension extension = Robolectric.buildService(type, action).create().get();
		PackageInfo dashClock = new PackageInfo();
		dashClock.packageName = "com.google.android.apps.dashclock";
		// The signature is a private static field of the library class, so it is read by
		// reflection rather than copied into the test.
		Field key = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
		key.setAccessible(true);
		dashClock.signatures = new Signature[] { (Signature) key.get(null) };
		shadowOf(context.getPackageManager()).installPackage(dashClock);
		// The uid must resolve to the DashClock package, and the calling uid must be set before
		// the binder calls below, for the extension's caller check to see that package.
		shadowOf(context.getPackageManager()).setPackagesForUid(10999, dashClock.packageName);
		ShadowBinder.setCallingUid(10999);
		// For an in-process binder, asInterface returns the local stub, so the calls below run
		// directly on this thread.
		IExtension connection = IExtension.Stub.asInterface(extension.onBind(action));
		connection.onInitialize(host, false);
		return connection;
	}

	@Test
	public void extensionAsksForScreenOnUpdatesAndPublishesTheCurrent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Host host = new Host();
		IExtension connection = connect(context, host);
		// The extension asks for screen-on updates as part of initialization, before any update is
		// requested.
		assertTrue(host.updateWhenScreenOn);

		// 0_text is the slot the updater stores the current in; the extension reads it from the
		// same preference file.
		context.getSharedPreferences("currentWidgetPrefs", 0).edit().putString("0_text", "1060mA").commit();
		connection.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		ExtensionData data = host.next();
		assertTrue(data.visible());
		assertEquals(R.drawable.icon, data.icon());
		assertEquals("1060mA", data.status());
		assertEquals("ChargingInfo: 1060mA", data.expandedTitle());
		assertEquals("The electric current the device is using (mA)", data.expandedBody());

		// An empty current text makes the extension publish an invisible update rather than an
		// empty visible one.
		context.getSharedPreferences("currentWidgetPrefs", 0).edit().putString("0_text", "").commit();
		connection.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
		assertFalse(host.next().visible());
	}
}
