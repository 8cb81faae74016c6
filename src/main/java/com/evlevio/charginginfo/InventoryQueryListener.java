/*
 * After the owned items are queried, takes the "charginginfo.purchased" purchase from the
 * inventory and asks configure.billingHelper to consume it, with configure.consumeListener
 * receiving the outcome; a failed query is only logged.
 */
package com.evlevio.charginginfo;

import android.util.Log;

import com.evlevio.charginginfo.billing.OnPurchaseFinishedListener;
import com.evlevio.charginginfo.billing.BillingResult;
import com.evlevio.charginginfo.billing.Inventory;

/**
 * consumes the purchase once the inventory is queried
 */
class InventoryQueryListener implements
		OnPurchaseFinishedListener {
	final CurrentWidgetConfigure configure;
	
	/**
	 * Constructor
	 */
	InventoryQueryListener(CurrentWidgetConfigure configure) {
		this.configure = configure;
	}
	
	@Override
	public void onInventoryQueried(BillingResult result,
			Inventory inv) {
		if (result.isFailure()) {
			Log.d("make_inapp", "queryInventory error");
			return;
		}
		configure.billingHelper.consumeAsync(
				inv.getPurchase("charginginfo.purchased"),
				configure.consumeListener);
	}
}
