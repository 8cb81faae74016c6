/*
 * Publishes the text stored under "0_text", the key switchView uses for view 0, as a DashClock
 * extension. The extension is hidden while that text is missing or empty, and it asks to be
 * refreshed whenever the screen turns on.
 */
package com.evlevio.charginginfo;

import android.content.SharedPreferences;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

public class CurrentWidgetExtension extends DashClockExtension {
	
	@Override
	protected void onUpdateData(int reason) {
		SharedPreferences shpref = getApplicationContext().getSharedPreferences("currentWidgetPrefs", MODE_PRIVATE);
		String current = shpref.getString("0_text", "");
		// An empty string, including the missing-key default, hides the extension instead of
		// showing a blank status.
		if(current.length()>0){
		// Publish the extension data update.
		publishUpdate(new ExtensionData()
				.visible(true)
				.icon(R.drawable.icon)
				.status(current)
				.expandedTitle("ChargingInfo: "+ current)
				.expandedBody("The electric current the device is using (mA)"));
		}else{
			publishUpdate(new ExtensionData().visible(false));
		}
	}
	@Override
	protected void onInitialize(boolean isReconnect) {
		setUpdateWhenScreenOn(true);
		super.onInitialize(isReconnect);
	}
}
