/*
 * A service that draws a draggable translucent text box over other apps. Each start command
 * carries a "Command" extra: 1 removes the view and stops the service. 2 creates the view on first
 * use, then refreshes its text, color, size and transparency from "currentWidgetPrefs". Any other
 * value is ignored. The static flag Updater.overlayDisabled is set to false on every start command
 * and to true on destroy.
 */
package com.evlevio.charginginfo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class OverlayService extends Service {

	WindowManager windowManager;
	/// to hold reference view to be added/removed by this service
	View overlayView = null;

	private String overlayText = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("overlayService", "on create");
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i("overlayService", "on destroy");

		if (overlayView != null) {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.removeView(overlayView);
		}
		Updater.overlayDisabled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("overlayService", "on start");
		// command 1 removes the overlay, command 2 shows it
		int command = 4;
		Updater.overlayDisabled = false;

		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"currentWidgetPrefs", MODE_PRIVATE);
		if (intent != null) {
			// A missing extra reads as 0, which falls into the ignored case below.
			command = intent.getIntExtra("Command", 0);
		}
		if (intent == null
				|| (command != 2 && command != 1)) {
			Log.i("overlayService", "invalid command");
			return START_STICKY;
		}
		if (command == 1) {
			Log.i("overlayService", "remove overlay display");
			if (overlayView != null) {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				wm.removeView(overlayView);
				overlayView = null;
			}
			stopSelf();
			return START_STICKY;
		} else {
			if (intent != null) {
				// A show command without "overtext" clears the previously kept text, and the
				// service stops itself.
				overlayText = intent.getStringExtra("overtext");
			}
			if (overlayText == null) {
				Log.v("OverlayService","overlayText is null");
				stopSelf();
				return START_STICKY;
			}
			if (overlayView == null) {
				overlayView = LayoutInflater.from(this).inflate(
						R.layout.notification_chat_head, null);
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				// Initial position of the overlay, relative to the top-left corner
				params.x = 50;
				params.y = 90;

				// Add the view to the window
				if (overlayView != null) {
					overlayView.setVisibility(View.VISIBLE);
					// "overlay_transparency" is a percentage mapped to 0–255 alpha with integer
					// division, so "50" gives 255*50/100 = 127; a non-numeric value throws
					// NumberFormatException.
					overlayView
							.getBackground()
							.setAlpha(
									(255 * Integer
											.parseInt(prefs
													.getString(
															"overlay_transparency",
															"50"))) / 100);

					windowManager.addView(overlayView, params);
					windowManager.updateViewLayout(overlayView, params);
					
					// The listener gets the same params object and window manager that placed the
					// view.
					overlayView.setOnTouchListener(new DragTouchListener(this,
							params, windowManager));
				}
			}

			// This block runs on every show command, so changed preferences take effect on the
			// next command even when the view already exists.
			if (overlayView != null) {
				int textsize = Integer.parseInt(prefs.getString("overlay_text_size", "14"));
		    	overlayView.getBackground().setAlpha(255*Integer.parseInt(prefs.getString("overlay_transparency", "50"))/100);
						
				TextView txview_value = (TextView) overlayView
						.findViewById(R.id.txview_value);
				// The color is stored as a decimal ARGB int, and the default -1 is 0xFFFFFFFF,
				// opaque white.
				txview_value.setTextColor(Integer.parseInt(prefs.getString("overlaytextcolor", "-1")));
				txview_value.setText(overlayText);
				// The size is in scaled pixels, with 14 as the default.
				txview_value.setTextSize(textsize);
				overlayView.setVisibility(View.VISIBLE);
			}
		}
		return START_NOT_STICKY;
	}
}
