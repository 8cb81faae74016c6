/*
 * Part of the stand-in for Google Play in-app billing, a service that is not rebuilt here. See
 * BillingHelper.
 */
package com.evlevio.charginginfo.billing;

/** Told when the billing set-up has finished. */
public interface OnSetupResultListener {
	void onSetupFinished(BillingResult result);
}
