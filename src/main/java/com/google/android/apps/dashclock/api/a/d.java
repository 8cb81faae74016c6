package com.google.android.apps.dashclock.api.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.apps.dashclock.api.ExtensionData;

public abstract class d extends Binder implements c {
    /**
     * A null binder gives null. The local object is returned only when it is registered under this
     * descriptor and also implements c; any other binder is passed to e.
     */
    public static c a(IBinder binder) {
        if (binder == null)
            return null;

        IInterface localInterface = binder
                .queryLocalInterface("com.google.android.apps.dashclock.api.internal.IExtensionHost");
        if ((localInterface != null)
                && ((localInterface instanceof c)))
            return (c) localInterface;

        return new e(binder);
    }

    @Override
    public boolean onTransact(int code, Parcel data,
            Parcel reply, int flags) throws RemoteException {
        switch (code) {
        default:
            // Codes not handled below go to Binder's default handling.
            return super.onTransact(code, data, reply,
                    flags);
        case 1598968902: // interface descriptor query
            reply
                    .writeString("com.google.android.apps.dashclock.api.internal.IExtensionHost");
            return true;
        case 4:
            // enforceInterface throws SecurityException when the caller wrote a different
            // descriptor, so each case checks it before reading any argument.
            data
                    .enforceInterface("com.google.android.apps.dashclock.api.internal.IExtensionHost");
            a();
            return true;
        case 3:
            data
                    .enforceInterface("com.google.android.apps.dashclock.api.internal.IExtensionHost");
            // The flag is sent as an int; any nonzero value counts as true.
            a(data.readInt() != 0);
            return true;
        case 2:
            data
                    .enforceInterface("com.google.android.apps.dashclock.api.internal.IExtensionHost");
            a(data.createStringArray());
            return true;
        case 1:
            data
                    .enforceInterface("com.google.android.apps.dashclock.api.internal.IExtensionHost");
            ExtensionData extensionData = null;
            // A zero int means no ExtensionData was written, so null is passed on; otherwise the
            // data follows the flag.
            if (data.readInt() != 0)
                extensionData = (ExtensionData) ExtensionData.CREATOR
                        .createFromParcel(data);
            a(extensionData);
            return true;
        }
    }
}
