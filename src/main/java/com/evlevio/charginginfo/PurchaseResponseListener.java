/*
 * Applies the outcome of the purchase flow to the CurrentWidgetConfigure settings screen. A
 * success for "charginginfo.purchased", or a failure with response code 7, enables the pro
 * preference, disables the upgrade entry with the summary "using pro", and stores "purchased" as
 * true in "currentWidgetPrefs". Other failures, and successes for other items, change nothing.
 */
package com.evlevio.charginginfo;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;

import com.evlevio.charginginfo.billing.OnSetupFinishedListener;
import com.evlevio.charginginfo.billing.BillingResult;
import com.evlevio.charginginfo.billing.Purchase;

/**
 * Handles the response of the purchase flow
 */
class PurchaseResponseListener implements
		OnSetupFinishedListener {
	final CurrentWidgetConfigure configure;
	
	/**
	 * Constructor
	 * 
	 * @param configure : the instance of the parent object
	 */
	PurchaseResponseListener(CurrentWidgetConfigure configure) {
		this.configure = configure;
	}
	
	@Override
	public void onPurchaseFinished(BillingResult result,
			Purchase info) {
		// isFailure is checked first, so info is read only on the success path.
		if (result.isFailure()) {
			// record the resp
			int resp = result.getResponse();

			// already owned
			if (resp == 7) {
				// A failure with this code is handled exactly like a success, so the screen and
				// the stored flag end up as after a completed purchase.
				Log.d("make_inapp", "purchase success");
				configure.findPreference("purchased_key").setEnabled(true);
				Preference prefUpgrade = configure
						.findPreference("upgrade_key");
				prefUpgrade.setEnabled(false);
				prefUpgrade.setSummary("using pro");
				// if the purchase was successful then remember the status
				SharedPreferences p = configure.getSharedPreferences(
						"currentWidgetPrefs", 0);
				SharedPreferences.Editor editor = p.edit();
				editor.putBoolean("purchased", true);
				editor.commit();
				Log.d("make_inapp", "resp=already owned");
			} else {
				// other error
				Log.d("make_inapp", "purchase error");
			}

		} else {
			// success: check that it was the expected item
			boolean success = info.getSku().equals(
					"charginginfo.purchased");
			if (success) {
				Log.d("make_inapp", "purchase success");
				configure.findPreference("purchased_key").setEnabled(true);
				Preference prefUpgrade = configure
						.findPreference("upgrade_key");
				prefUpgrade.setEnabled(false);
				prefUpgrade.setSummary("using pro");
				// if the purchase was successful then remember the status
				SharedPreferences p = configure.getSharedPreferences(
						"currentWidgetPrefs", 0);
				SharedPreferences.Editor editor = p.edit();
				editor.putBoolean("purchased", true);
				editor.commit();
			}
		}

	}
}
