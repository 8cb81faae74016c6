/*
 * Part of the stand-in for Google Play in-app billing, a service that is not rebuilt here. See
 * BillingHelper.
 */
package com.evlevio.charginginfo.billing;

/** Told when a purchase flow has finished. */
public interface OnSetupFinishedListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
