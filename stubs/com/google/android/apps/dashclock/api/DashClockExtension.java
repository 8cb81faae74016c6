/*
 * Stand-in for the DashClock API's extension service. The DashClock host binds it and calls the
 * binder that onBind returns: initialize hands over the host's binder, update asks for new data.
 * Calls to the host go through a.d.a(IBinder), so a remote host is reached through the proxy a.e.
 */
package com.google.android.apps.dashclock.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.dashclock.api.a.c;
import com.google.android.apps.dashclock.api.a.d;

public abstract class DashClockExtension extends Service {
	private c host;

	/** The binder that the host gets when it binds the extension. */
	public class Connection extends Binder {
		public void initialize(IBinder hostBinder, boolean isReconnect) {
			host = d.a(hostBinder);
			a(isReconnect);
		}

		public void update(int reason) {
			onUpdateData(reason);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Connection();
	}

	/** Runs once the host has initialized the extension. */
	protected void a(boolean isReconnect) {
	}

	/** Runs when the host asks for new data. */
	protected abstract void onUpdateData(int reason);

	/** Asks the host to update the extension when the screen turns on. */
	protected final void b(boolean updateWhenScreenOn) {
		try {
			host.a(updateWhenScreenOn);
		} catch (RemoteException e) {
			Log.e("DashClockExtension", "host call failed", e);
		}
	}

	protected final void publishUpdate(ExtensionData data) {
		try {
			host.a(data);
		} catch (RemoteException e) {
			Log.e("DashClockExtension", "host call failed", e);
		}
	}
}
