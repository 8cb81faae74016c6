/*
 * Stand-in for the DashClock API's host proxy: writes each call of c into a Parcel with the codes
 * and descriptor that a.d reads, and sends it one-way to the host's binder.
 */
package com.google.android.apps.dashclock.api.a;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.apps.dashclock.api.ExtensionData;

class e implements c {
	private final IBinder remote;

	e(IBinder remote) {
		this.remote = remote;
	}

	private void send(int code, Parcel data) throws RemoteException {
		try {
			remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
		} finally {
			data.recycle();
		}
	}

	private static Parcel start() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken("com.google.android.apps.dashclock.api.internal.IExtensionHost");
		return data;
	}

	@Override
	public void a(ExtensionData extensionData) throws RemoteException {
		Parcel data = start();
		if (extensionData != null) {
			data.writeInt(1);
			extensionData.writeToParcel(data, 0);
		} else {
			data.writeInt(0);
		}
		send(1, data);
	}

	@Override
	public void a(String[] uris) throws RemoteException {
		Parcel data = start();
		data.writeStringArray(uris);
		send(2, data);
	}

	@Override
	public void a(boolean updateWhenScreenOn) throws RemoteException {
		Parcel data = start();
		data.writeInt(updateWhenScreenOn ? 1 : 0);
		send(3, data);
	}

	@Override
	public void a() throws RemoteException {
		send(4, start());
	}
}
