/*
 * Stand-in for the DashClock API's ExtensionData: what an extension publishes to the DashClock
 * host. Each setter returns the data; the getter of the same name reads it back.
 */
package com.google.android.apps.dashclock.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtensionData implements Parcelable {
	private boolean visible;
	private int icon;
	private String status;
	private String expandedTitle;
	private String expandedBody;

	public ExtensionData visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public boolean visible() {
		return visible;
	}

	public ExtensionData icon(int icon) {
		this.icon = icon;
		return this;
	}

	public int icon() {
		return icon;
	}

	/** The status text. */
	public ExtensionData a(String status) {
		this.status = status;
		return this;
	}

	public String a() {
		return status;
	}

	/** The expanded title. */
	public ExtensionData b(String expandedTitle) {
		this.expandedTitle = expandedTitle;
		return this;
	}

	public String b() {
		return expandedTitle;
	}

	/** The expanded body. */
	public ExtensionData c(String expandedBody) {
		this.expandedBody = expandedBody;
		return this;
	}

	public String c() {
		return expandedBody;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(visible ? 1 : 0);
		out.writeInt(icon);
		out.writeString(status);
		out.writeString(expandedTitle);
		out.writeString(expandedBody);
	}

	public static final Parcelable.Creator<ExtensionData> CREATOR = new Parcelable.Creator<ExtensionData>() {
		@Override
		public ExtensionData createFromParcel(Parcel in) {
			return new ExtensionData().visible(in.readInt() != 0).icon(in.readInt())
					.a(in.readString()).b(in.readString()).c(in.readString());
		}

		@Override
		public ExtensionData[] newArray(int size) {
			return new ExtensionData[size];
		}
	};
}
