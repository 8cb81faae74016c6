/*
 * Part of the stand-in for Google Play in-app billing, a service that is not rebuilt here. See
 * BillingHelper.
 */
package com.evlevio.charginginfo.billing;

/** Told when the owned items have been queried. */
public interface OnPurchaseFinishedListener {
	void onInventoryQueried(BillingResult result, Inventory inventory);
}
