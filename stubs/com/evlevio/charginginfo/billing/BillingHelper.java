/*
 * Stand-in for Google Play in-app billing, a service that is not rebuilt here. It answers unpaid:
 * set-up succeeds, nothing is owned, and a purchase ends as canceled by the user. Only a test's own
 * call to allowNextPurchase lets the next purchase of that item go through; the item is then owned
 * (a further purchase answers 7, already owned) until it is consumed.
 */
package com.evlevio.charginginfo.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
	private static final Set<String> owned = new HashSet<String>();
	private static final Set<String> allowed = new HashSet<String>();

	private int requestCode = -1;
	private boolean disposed = false;

	public BillingHelper(Context context, String publicKey) {
	}

	/** For tests only: lets the next purchase of the item go through. */
	public static void allowNextPurchase(String sku) {
		allowed.add(sku);
	}

	private void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("billing helper was disposed");
		}
	}

	public void startSetup(OnSetupResultListener listener) {
		checkNotDisposed();
		listener.onSetupFinished(new BillingResult(0));
	}

	public void queryInventoryAsync(OnPurchaseFinishedListener listener) {
		checkNotDisposed();
		listener.onInventoryQueried(new BillingResult(0), new Inventory(owned));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnSetupFinishedListener listener, String payload) {
		checkNotDisposed();
		this.requestCode = requestCode;
		if (owned.contains(sku)) {
			listener.onPurchaseFinished(new BillingResult(7), null);
		} else if (allowed.remove(sku)) {
			owned.add(sku);
			listener.onPurchaseFinished(new BillingResult(0), new Purchase(sku));
		} else {
			listener.onPurchaseFinished(new BillingResult(1), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkNotDisposed();
		boolean consumed = purchase != null && owned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new BillingResult(consumed ? 0 : 8));
	}

	/** Returns whether the result belongs to this helper's purchase flow. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return requestCode == this.requestCode;
	}

	public void dispose() {
		disposed = true;
	}
}
