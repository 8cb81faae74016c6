/*
 * Receives the result of consuming a purchase and only logs whether it succeeded, under the
 * "make_inapp" tag; it changes no state on the CurrentWidgetConfigure it holds.
 */
package com.evlevio.charginginfo;

import android.util.Log;

import com.evlevio.charginginfo.billing.OnConsumeFinishedListener;
import com.evlevio.charginginfo.billing.BillingResult;
import com.evlevio.charginginfo.billing.Purchase;

/**
 * logs the result of consuming the purchase
 */
class ConsumeResponseListener implements
		OnConsumeFinishedListener {
	final CurrentWidgetConfigure configure;
	
	/**
	 * Constructor
	 */
	ConsumeResponseListener(CurrentWidgetConfigure configure) {
		this.configure = configure;
	}
	
	@Override
	public void onConsumeFinished(Purchase purchase,
			BillingResult result) {
		if (result.isSuccess()) {
			Log.d("make_inapp", "consumed");
		} else {
			Log.d("make_inapp", "consumed error");
		}
	}
}
