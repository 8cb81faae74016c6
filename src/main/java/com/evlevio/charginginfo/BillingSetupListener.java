/*
 * Reacts to the end of billing set-up for a CurrentWidgetConfigure: a failed set-up clears its
 * billingHelper, and a successful one starts the purchase flow for "charginginfo.purchased"
 * through that same helper.
 */
package com.evlevio.charginginfo;

import android.util.Log;

import com.evlevio.charginginfo.billing.OnSetupResultListener;
import com.evlevio.charginginfo.billing.BillingResult;

/**
 *  Listens to the billing set-up and launches the purchase flow
 *  once it succeeds
 */
class BillingSetupListener implements
		OnSetupResultListener {
	final CurrentWidgetConfigure configure;
	
	/**
	 * Constructor
	 */
	BillingSetupListener(CurrentWidgetConfigure configure) {
		this.configure = configure;
	}
	
	@Override
	public void onSetupFinished(BillingResult result) {
		if (!result.isSuccess()) {
			Log.d("make_inapp","In-app Billing setup failed: " + result);
			// With the helper cleared, the null check in the success branch skips the purchase if
			// this listener is reached again.
			configure.billingHelper = null;
		} else {
			Log.d("make_inapp", "In-app Billing is set up OK");				
			if (configure.billingHelper != null) {
				// launch purchase flow to buy
				configure.billingHelper.launchPurchaseFlow(
						configure.activity,
						"charginginfo.purchased",
						10001, 
						configure.setupListener, 
						"mypurchasetoken");
			}
		}
	}

}
