/*
 * Stand-in for the DashClock API's host interface: the calls an extension makes to the DashClock
 * host, which a.d dispatches by transaction code.
 */
package com.google.android.apps.dashclock.api.a;

import android.os.RemoteException;

import com.google.android.apps.dashclock.api.ExtensionData;

public interface c {
	/** Code 1: publishes the extension's data. */
	void a(ExtensionData data) throws RemoteException;

	/** Code 2: a list of strings for the host. */
	void a(String[] uris) throws RemoteException;

	/** Code 3: whether the extension is updated when the screen turns on. */
	void a(boolean updateWhenScreenOn) throws RemoteException;

	/** Code 4: a call without arguments. */
	void a() throws RemoteException;
}
