/*
 * Tests the settings activity that the launcher opens. It covers the preferences it holds, the
 * summaries of its list preferences, the widget-configuration result and first-time hint, the
 * update sent on back, the help screen and the purchase states. open, click and pressBack drive
 * the activity as the launcher, a tap and the back key do. pressBack idles the main looper so
 * posted work finishes before assertions. Ownership of the item outlives any one BillingHelper, so
 * consumeOwnedItem runs after every test to keep the tests independent.
 */
package com.evlevio.charginginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evlevio.charginginfo.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Product id that the activity's purchase check and the helpers in this test buy, query and
	 * consume.
	 */
	static final String SKU = "charginginfo.purchased";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same file the app's code reads and writes; tests seed it before launch and inspect it
	 * afterwards.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("currentWidgetPrefs", 0);
	/**
	 * Kept so a test can drive the launched activity through pause, stop and destroy.
	 */
	private ActivityController<? extends Activity> controller;

	/** Starts the launcher activity that the manifest names, as the launcher does. */
	static ActivityController<? extends Activity> open(Context context, Intent extras) throws Exception {
		// Resolves the activity the manifest marks as launcher; if there is none, this returns
		// null and the next lines throw.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (extras != null) intent.putExtras(extras);
		// Loaded by name so the test follows whatever activity the manifest names instead of
		// hard-coding it.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, post-create, resume and visible, so the purchase check and any
		// toast from onCreate have happened on return.
		return Robolectric.buildActivity(type, intent).setup();
	}

	private CurrentWidgetConfigure launch(Intent extras) throws Exception {
		controller = open(context, extras);
		return (CurrentWidgetConfigure) controller.get();
	}

	/** Clicks the preference in the settings list, as a user's tap does. */
	static void click(CurrentWidgetConfigure settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter adapter = screen.getRootAdapter();
		// onItemClick needs the row position, so the root adapter is scanned for the row that is
		// the same object as the preference found by key; an unknown key clicks nothing.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) screen.onItemClick(null, null, i, i);
		}
	}

	static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling delivers what handling back posted to the main looper, such as the update
		// broadcast, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertPro(CurrentWidgetConfigure settings, boolean pro) {
		// purchased_key is a category: its colour lists follow its enabled state.
		assertEquals(pro, settings.findPreference("overlaytextcolor").isEnabled());
		assertEquals(pro, settings.findPreference("widgettextcolor4").isEnabled());
		// The upgrade entry is the inverse: usable only until pro is enabled.
		assertEquals(!pro, settings.findPreference("upgrade_key").isEnabled());
		// The stored flag is checked as well, so the screen and the persisted state must agree.
		assertEquals(pro, prefs.getBoolean("purchased", false));
	}

	/** The item is bought on the account outside this screen, so the stand-in owns it. */
	private void buyOutsideTheApp() {
		// Without this the purchase flow does not grant the item, which the unpaid tests rely on.
		BillingHelper.allowNextPurchase(SKU);
		// The flow here runs without an activity and records ownership; nothing waits on the
		// result, so the callback is empty.
		new BillingHelper(context, "").launchPurchaseFlow(null, SKU, 1, (r, p) -> { }, "");
	}

	@After
	public void consumeOwnedItem() {
		BillingHelper helper = new BillingHelper(context, "");
		// Runs after every test so an item bought in one test is not still owned in the next.
		helper.queryInventoryAsync((result, inventory) -> helper.consumeAsync(inventory.getPurchase(SKU), (p, r) -> { }));
	}

	@Test
	public void launcherOpensWithEveryPreferenceTheCodeLooksUp() throws Exception {
		CurrentWidgetConfigure settings = launch(null);
		// Every key the activity's code looks up; a missing one would make findPreference return
		// null there.
		for (String key : new String[] { context.getString(R.string.pref_show_info_notification_state_key),
				context.getString(R.string.pref_show_info_overlay_state_key), context.getString(R.string.pref_temp_units_key),
				"widget_value_text_size_key", "widget_value_time_text_size_key", "overlay_text_size", "purchased_key",
				"upgrade_key", "help_key" }) {
			assertNotNull(key, settings.findPreference(key));
		}
	}

	@Test
	public void listPreferencesShowTheirEntryAsSummaryAndFollowChanges() throws Exception {
		// Seeded before launch, so the summary must come from the stored value rather than the
		// default.
		prefs.edit().putString("overlay_text_size", "22").commit();
		CurrentWidgetConfigure settings = launch(null);
		Preference state = settings.findPreference(context.getString(R.string.pref_show_info_notification_state_key));
		// With nothing stored, the summaries show the entries for the default values.
		assertEquals("While charging", state.getSummary());
		assertEquals("While charging", settings.findPreference(context.getString(R.string.pref_show_info_overlay_state_key)).getSummary());
		assertEquals("Celsius", settings.findPreference(context.getString(R.string.pref_temp_units_key)).getSummary());
		assertEquals("15sp", settings.findPreference("widget_value_text_size_key").getSummary());
		assertEquals("13sp", settings.findPreference("widget_value_time_text_size_key").getSummary());
		// The stored 22 is shown as its entry text, 22sp.
		assertEquals("22sp", settings.findPreference("overlay_text_size").getSummary());

		// The change listener replaces the summary with the entry text for the new value: 3 maps
		// to Never.
		state.getOnPreferenceChangeListener().onPreferenceChange(state, "3");
		assertEquals("Never", state.getSummary());
		// A value with no matching entry leaves the summary null.
		state.getOnPreferenceChangeListener().onPreferenceChange(state, "9");
		assertNull(state.getSummary());
		Preference plain = settings.findPreference("help_key");
		// For a preference that is not a list, the summary is the value's string form, so 42
		// becomes "42".
		new SummaryChangeListener().onPreferenceChange(plain, 42);
		assertEquals("42", plain.getSummary());
	}

	@Test
	public void widgetConfigurationConfirmsTheIdAndHintsUntilTheFirstBack() throws Exception {
		Intent extras = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		CurrentWidgetConfigure settings = launch(extras);
		// The OK result and the widget id are set during creation, before any back press.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Press the back button to save widget on home screen", ShadowToast.getTextOfLatestToast());

		pressBack(settings);
		assertTrue(settings.isFinishing());
		// The first back press after configuring a widget stores first_time as 1, and that flag
		// suppresses the hint on later launches.
		assertEquals(1, prefs.getInt("first_time", -1));
		// With no battery data set, the update triggered by back stores 0mA, which shows that the
		// updater ran.
		assertEquals("Updater ran", "0mA", prefs.getString("0_text", null));

		ShadowToast.reset();
		launch(extras);
		// The same launch again shows no toast, because first_time is now stored.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backWithoutWidgetSendsTheUpdateOnly() throws Exception {
		CurrentWidgetConfigure settings = launch(null);
		assertEquals(0, ShadowToast.shownToastCount());
		pressBack(settings);
		// The update is the first broadcast sent, and it targets Updater explicitly by component.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.evlevio.charginginfo.UPDATE", sent.getAction());
		assertEquals(Updater.class.getName(), sent.getComponent().getClassName());
		assertEquals("0mA", prefs.getString("0_text", null));
		// Without a widget id, back never writes the first-time flag.
		assertFalse(prefs.contains("first_time"));
	}

	@Test
	public void helpShowsTheHtmlTextScrollsAndCloses() throws Exception {
		// The click only records the help activity start; the activity is built separately below
		// from the captured intent.
		click(launch(null), "help_key");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		TextView text = help.findViewById(R.id.helptext);
		// The help string is HTML rendered through Html.fromHtml, so the view holds the rendered
		// text without tags.
		assertEquals(Html.fromHtml(context.getString(R.string.help)).toString(), text.getText().toString());
		assertFalse(text.getText().toString().contains("<p>"));
		// The movement method lets a long help text scroll inside its TextView.
		assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
		help.findViewById(R.id.helpclose).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void purchaseCheckStoresUnpaidAndIsNotRepeated() throws Exception {
		// The first launch checks the purchase and stores the result even when it is false.
		assertPro(launch(null), false);
		assertTrue(prefs.contains("purchased"));

		buyOutsideTheApp();
		// A stored purchased flag skips the query on later launches, so an item bought since then
		// is not noticed.
		assertPro(launch(null), false);
	}

	@Test
	public void purchaseCheckFindsABoughtItem() throws Exception {
		buyOutsideTheApp();
		CurrentWidgetConfigure settings = launch(null);
		// With no stored flag, the launch query finds the owned item and enables pro.
		assertPro(settings, true);
		assertEquals("using pro", settings.findPreference("upgrade_key").getSummary());
	}

	@Test
	public void upgradeUnpaidChangesNothing() throws Exception {
		CurrentWidgetConfigure settings = launch(null);
		// With no allowed purchase, the flow does not grant the item, so the pro state stays off.
		click(settings, "upgrade_key");
		assertPro(settings, false);
	}

	@Test
	public void upgradeThatGoesThroughEnablesPro() throws Exception {
		CurrentWidgetConfigure settings = launch(null);
		// Allowed only after launch, so the launch's inventory query finds nothing and only the
		// click buys the item.
		BillingHelper.allowNextPurchase(SKU);
		click(settings, "upgrade_key");
		assertPro(settings, true);
		assertEquals("using pro", settings.findPreference("upgrade_key").getSummary());
	}

	@Test
	public void upgradeOfAnOwnedItemEnablesPro() throws Exception {
		buyOutsideTheApp();
		// A stored false stops the launch query from noticing the owned item; the upgrade click
		// then finds it already owned and enables pro anyway.
		prefs.edit().putBoolean("purchased", false).commit();
		CurrentWidgetConfigure settings = launch(null);
		assertPro(settings, false);
		click(settings, "upgrade_key");
		assertPro(settings, true);
	}

	@Test
	public void activityResultsGoToTheHelperFirstAndItIsDisposedOnDestroy() throws Exception {
		CurrentWidgetConfigure settings = launch(null);
		// An array lets the lambda record the last request code passed on.
		int[] passedOn = { 0 };
		PreferenceManager.OnActivityResultListener listener = (requestCode, resultCode, data) -> {
			passedOn[0] = requestCode;
			return false;
		};
		// registerOnActivityResultListener is not accessible from test code, so it is called by
		// reflection.
		ReflectionHelpers.callInstanceMethod(settings.getPreferenceManager(), "registerOnActivityResultListener",
				ClassParameter.from(PreferenceManager.OnActivityResultListener.class, listener));
		// Before any helper exists, every request code, 10001 included, reaches the preference
		// manager's listeners.
		settings.onActivityResult(10001, Activity.RESULT_OK, null);
		assertEquals(10001, passedOn[0]);

		click(settings, "upgrade_key");
		// The upgrade click creates the helper; the reference is kept to check it after destroy.
		BillingHelper helper = settings.billingHelper;
		settings.onActivityResult(10001, Activity.RESULT_OK, null);
		// Request 5 is not the helper's, so it is passed on to the listener.
		settings.onActivityResult(5, Activity.RESULT_OK, null);
		assertEquals(5, passedOn[0]);
		passedOn[0] = 0;
		settings.onActivityResult(10001, Activity.RESULT_OK, null);
		// Once the helper exists it handles 10001 and the listener never sees it.
		assertEquals("consumed by the helper", 0, passedOn[0]);

		// Destroy disposes of the helper and clears the field; starting setup on the disposed
		// helper then throws IllegalStateException.
		controller.pause().stop().destroy();
		assertNull(settings.billingHelper);
		try {
			helper.startSetup(result -> { });
			fail("helper not disposed");
		} catch (IllegalStateException expected) {
		}
	}
}
