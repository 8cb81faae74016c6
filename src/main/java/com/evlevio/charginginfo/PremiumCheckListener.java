/*
 * Handles the end of billing set-up while checking for the pro item. A failed set-up disposes the
 * helper. A successful one queries the owned items with a PremiumQueryListener, which reads
 * configure and helper back from this object.
 */
package com.evlevio.charginginfo;

import android.util.Log;

import com.evlevio.charginginfo.billing.OnSetupResultListener;
import com.evlevio.charginginfo.billing.BillingHelper;
import com.evlevio.charginginfo.billing.BillingResult;

/**
 * A callback listener on completing setup process for billing
 */
class PremiumCheckListener implements OnSetupResultListener {
	final CurrentWidgetConfigure configure;
	final BillingHelper helper;
	
	/**
	 * Constructor
	 * 
	 * @param configure
	 *            : the CurrentWidgetConfigure instance for the caller
	 * @param helper
	 *            : the billing helper that was set up
	 */
	PremiumCheckListener(CurrentWidgetConfigure configure,
			BillingHelper helper) {
		this.configure = configure;
		this.helper = helper;
	}

	@Override
	public void onSetupFinished(BillingResult result) {
		// must be set up successfully.
		if (!result.isSuccess()) {
			if (helper != null) {
				try {
					// Dispose errors are only logged, so a dispose failure does not propagate from
					// this callback.
					helper.dispose();
				} catch (Exception e) {
					Log.i("checkforpremium", "exception");
				}
			}
		} else {
			// query the owned items
			helper.queryInventoryAsync(new PremiumQueryListener(this));
		}
	}
}
