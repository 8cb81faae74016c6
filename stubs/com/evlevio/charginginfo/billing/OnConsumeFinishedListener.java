/*
 * Part of the stand-in for Google Play in-app billing, a service that is not rebuilt here. See
 * BillingHelper.
 */
package com.evlevio.charginginfo.billing;

/** Told when a purchase has been consumed. */
public interface OnConsumeFinishedListener {
	void onConsumeFinished(Purchase purchase, BillingResult result);
}
