/*
 * Part of the stand-in for Google Play in-app billing, a service that is not rebuilt here. See
 * BillingHelper.
 */
package com.evlevio.charginginfo.billing;

import java.util.HashSet;
import java.util.Set;

/** The items owned when the inventory was queried. */
public class Inventory {
	private final Set<String> owned;

	Inventory(Set<String> owned) {
		this.owned = new HashSet<String>(owned);
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}

	public Purchase getPurchase(String sku) {
		return hasPurchase(sku) ? new Purchase(sku) : null;
	}
}
