/*
 * Settings screen for the widget, backed by the "currentWidgetPrefs" file, which also drives an
 * in-app upgrade purchase. On creation it returns the widget id as an OK result at once and
 * disables the text-size options below Android 4.1. It also shows a one-time hint and asks the
 * billing library about ownership only while no "purchased" flag is stored. Pressing back
 * broadcasts an update request to Updater, and the first back press for a real widget records
 * "first_time".
 */
package com.evlevio.charginginfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evlevio.charginginfo.billing.BillingHelper;
import com.evlevio.charginginfo.billing.OnConsumeFinishedListener;
import com.evlevio.charginginfo.billing.OnPurchaseFinishedListener;
import com.evlevio.charginginfo.billing.OnSetupFinishedListener;

public class CurrentWidgetConfigure extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	private int widgetId=0;
	BillingHelper billingHelper = null;
	String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	OnSetupFinishedListener setupListener = new PurchaseResponseListener(this);
	OnPurchaseFinishedListener purchaseListener = new InventoryQueryListener(this);
	OnConsumeFinishedListener consumeListener = new ConsumeResponseListener(this);
	Activity activity;

	/**
	 * This one static listener is shared by every preference bound in onPostCreate.
	 */
	private static Preference.OnPreferenceChangeListener summaryChangeListener = new SummaryChangeListener();

	/**
	 * Attaches the shared change listener to the preference and invokes it
	 * once with the value currently stored for the preference's key.
	 * 
	 * @see #summaryChangeListener
	 */
	private static void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(summaryChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		SharedPreferences shpref = preference.getContext().getSharedPreferences("currentWidgetPrefs", MODE_PRIVATE);
		
		// The value is read from the same named file that onCreate gives the preference manager,
		// so the first summary matches what the screen edits; a missing key passes an empty
		// string.
		summaryChangeListener.onPreferenceChange(
				preference,
				shpref.getString(preference.getKey(), ""));
	}
	private Intent createUpdateIntent() {
		Intent myintent = new Intent(this,Updater.class);
		myintent.setAction("com.evlevio.charginginfo.UPDATE");
		return myintent;
	}
	
	/**
	 * Each call builds a new helper and replaces the field, so the newest one is the helper that
	 * receives activity results and is disposed in onDestroy.
	 */
	void startPurchase() {
		billingHelper = new BillingHelper(this, publicKey);
		billingHelper.startSetup(new BillingSetupListener(this));
	}
	void checkPurchaseState() {
		SharedPreferences shpref = this.getSharedPreferences("currentWidgetPrefs", 0);
		// The ownership query runs only until the "purchased" key exists; after that the stored
		// flag alone decides the pro state. This helper is local and is handed to its listener
		// instead of being kept in the field.
		if(!shpref.contains("purchased")){
			BillingHelper bh = new BillingHelper(this, publicKey);
			bh.startSetup(new PremiumCheckListener(this,bh));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean consumed = false;
		// The billing helper gets the first chance at the result, and only results it does not
		// consume reach the default handling.
		if(billingHelper!=null) consumed = billingHelper.handleActivityResult(requestCode, resultCode, data);
		if(!consumed)super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource so the inflated preferences read and
		// write "currentWidgetPrefs" instead of the default file.
		getPreferenceManager().setSharedPreferencesName("currentWidgetPrefs");
		activity = this;
		addPreferencesFromResource(R.xml.prefs);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras widgetId stays 0, which equals INVALID_APPWIDGET_ID, so the screen then
		// acts as plain settings with no hint and no first-time flag.
		if (extras != null) {	    	
			widgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// Because the OK result is set up front, leaving by the back button still confirms the new
		// widget to the host.
		setResult(RESULT_OK, intent);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Preference wfont = findPreference("widget_value_text_size_key");
			wfont.setEnabled(false);
			wfont.setSummary("Requires Android 4.1+");
			wfont = findPreference("widget_value_time_text_size_key");
			wfont.setEnabled(false);
			wfont.setSummary("Requires Android 4.1+");
			wfont = findPreference("overlay_text_size");
			wfont.setEnabled(false);
			wfont.setSummary("Requires Android 4.1+");
		}
		SharedPreferences shpref = this.getSharedPreferences("currentWidgetPrefs", 0);
		if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
			// A value of -1 means no back press has yet recorded that the hint was seen.
			int value = shpref.getInt("first_time", -1);
			if(value == -1){
				Toast.makeText(this, "Press the back button to save widget on home screen", Toast.LENGTH_LONG).show();
			}
		}
		checkPurchaseState();
		if(shpref.getBoolean("purchased", false)){
			((Preference)findPreference("purchased_key")).setEnabled(true);
			Preference purchased = (Preference)findPreference("upgrade_key");
			purchased.setEnabled(false);
			purchased.setSummary("using pro");
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingHelper != null){
			try{
				billingHelper.dispose();
			}catch(Exception e){
				Log.i("onDestroy","exception");
			}
		}
		billingHelper = null;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Both branches request an update, but only a real widget id also stores "first_time",
			// which stops the toast in onCreate from appearing again.
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.sendBroadcast(createUpdateIntent());
				SharedPreferences shpref = this.getSharedPreferences("currentWidgetPrefs", MODE_PRIVATE);
				int value = shpref.getInt("first_time", -1);
				if(value == -1){
					Editor et = shpref.edit();
					et.putInt("first_time", 1);
					et.commit();
				}
			} else {
				this.sendBroadcast(createUpdateIntent());
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	protected void onPause() {
		super.onPause();
		// This is paired with the registration in onResume, so the activity listens for changes
		// only while it is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		bindPreferenceSummary(findPreference(this.getString(R.string.pref_show_info_notification_state_key)));
		bindPreferenceSummary(findPreference(this.getString(R.string.pref_show_info_overlay_state_key)));
		bindPreferenceSummary(findPreference(this.getString(R.string.pref_temp_units_key)));
		bindPreferenceSummary(findPreference("widget_value_text_size_key"));
		bindPreferenceSummary(findPreference("widget_value_time_text_size_key"));
		bindPreferenceSummary(findPreference("overlay_text_size"));
	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if(preference.getKey().equals("help_key")){
			Intent help = new Intent(this, HelpActivity.class);
			startActivity(help);
		}else if(preference.getKey().equals("upgrade_key")){
			this.startPurchase();
		}
		// Every click is reported as handled, whatever its key.
		return true;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}
	
}
