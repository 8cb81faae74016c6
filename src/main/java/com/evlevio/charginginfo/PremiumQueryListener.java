/*
 * Applies the owned-items query to the settings screen held by PremiumCheckListener. It disposes
 * the billing helper once the query is done. When "charginginfo.purchased" is owned, it enables
 * the pro preference and disables the upgrade entry; when it is not, it does the reverse. The
 * answer is recorded as the "purchased" flag in "currentWidgetPrefs".
 */
package com.evlevio.charginginfo;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.Log;

import com.evlevio.charginginfo.billing.OnPurchaseFinishedListener;
import com.evlevio.charginginfo.billing.BillingResult;
import com.evlevio.charginginfo.billing.Inventory;

class PremiumQueryListener implements
		OnPurchaseFinishedListener {
	final PremiumCheckListener parent;
	
	PremiumQueryListener(PremiumCheckListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onInventoryQueried(BillingResult result,
			Inventory inventory) {
		if (result.isFailure()) {

			if (parent.helper != null) {
				try {
					parent.helper.dispose();
				} catch (Exception e) {
					Log.i("checkforpremium", "exception");
				}
			}
		} else {
			// does user own the item
			boolean isOwned = inventory
					.hasPurchase("charginginfo.purchased");

			// Ownership is read before disposing because the helper is not needed afterwards;
			// every outcome of the query disposes it.
			if (parent.helper != null) {
				try {
					parent.helper.dispose();
				} catch (Exception e) {
					Log.i("checkforpremium", "exception");
				}
			}

			if (isOwned) {
				parent.configure.findPreference("purchased_key").setEnabled(true);

				Preference upgrade = parent.configure.findPreference("upgrade_key");
				upgrade.setEnabled(false);
				upgrade.setSummary("using pro");

				// commit writes synchronously, so the flag is on disk before this callback
				// returns; mode 0 is the private mode.
				SharedPreferences p = parent.configure.getSharedPreferences(
						"currentWidgetPrefs", 0);
				SharedPreferences.Editor editor = p.edit();
				editor.putBoolean("purchased", true);
				editor.commit();
				Log.d("checkforpremium", "purchased already");
			} else {
				// disable proversion
				parent.configure.findPreference("purchased_key").setEnabled(false);
				parent.configure.findPreference("upgrade_key").setEnabled(true);

				SharedPreferences p = parent.configure.getSharedPreferences(
						"currentWidgetPrefs", 0);
				SharedPreferences.Editor editor = p.edit();
				editor.putBoolean("purchased", false);
				editor.commit();
				Log.d("checkforpremium", "not purchased");
			}
		}

	}
}
