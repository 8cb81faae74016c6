/*
 * Runs a home-screen widget that cycles each instance through up to four text views whose texts
 * and on/off flags live in the "currentWidgetPrefs" file. onReceive sends a
 * "CURRENT_WIDGET_SWITCH_VIEW" broadcast that carries a valid widget id to switchView. switchView
 * shows the next enabled view and stores its index per widget, while other actions go to the
 * standard provider dispatch. Deleting widgets cancels the alarms tied to each removed widget id.
 */
package com.evlevio.charginginfo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

public class CurrentWidget extends AppWidgetProvider{

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.v("onUpdte","in");
		
	}
	// Shows the next enabled view after the current one, wrapping around to the first.
	private void switchView(Context context, int appWidgetId) {
		Context appContext = context.getApplicationContext();
		SharedPreferences shpref = appContext.getSharedPreferences("currentWidgetPrefs", Context.MODE_PRIVATE);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(appContext);
		RemoteViews updateViews = null;
		int viewId = -1;
		int layoutId = 0;
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if(info != null){
			layoutId = info.initialLayout;
			// The stored index defaults to 0. The first loop scans forward from the index after
			// the current one, and the second wraps from 0 to just before it, so the current view
			// is never picked again. If no other view is enabled, viewId stays -1 and the widget
			// is left unchanged. Example: current 1, view_2 off and view_3 on gives 3; current 3
			// with only view_0 on skips the first loop and gives 0.
			int curScrIdx = shpref.getInt("current_view_"+Integer.toString(appWidgetId), 0);
			if(curScrIdx<3){
				for(int ii=curScrIdx+1;ii<4;ii++){
					
					if(shpref.getBoolean("view_"+Integer.toString(ii), false)){
						viewId = ii;
						break;
					}
				}
			}
			if(viewId<0 && curScrIdx>0){
				for(int ii=0;ii<curScrIdx;ii++){					
					if(shpref.getBoolean("view_"+Integer.toString(ii), false)){
						viewId = ii;
						break;
					}
				}
			}
			if(viewId!=-1){
				updateViews = new RemoteViews(
						context.getPackageName(), 
						layoutId);
				// The text comes from the key "<index>_text", and the fallback is used only when
				// nothing is stored under it.
				String str = shpref.getString(Integer.toString(viewId)+"_text", "0 Am");
				updateViews.setTextViewText(R.id.text, str);
				Editor et = shpref.edit();
				et.putInt("current_view_"+Integer.toString(appWidgetId), viewId);
				et.commit();		
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			}
		}
	}
  
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v("CurrentWIdget-OnReceive", "actin recv="+action);
		if("CURRENT_WIDGET_SWITCH_VIEW".equals(action)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int appWidgetId = extras.getInt(
						AppWidgetManager.EXTRA_APPWIDGET_ID, 
						AppWidgetManager.INVALID_APPWIDGET_ID);				
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					switchView(context,appWidgetId);
				}
			}
		} else {
			super.onReceive(context, intent);
		}
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Context appContext = context.getApplicationContext();
		Intent intent = new Intent(appContext,CurrentWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		for(int appWidgetId : appWidgetIds){
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
			// AlarmManager.cancel matches intents by action, component and data but not by extras,
			// so this per-widget data URI is what singles out each widget's alarm.
			intent.setData(Uri.withAppendedPath(Uri.parse("droidrm://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent pintent = PendingIntent.getBroadcast(context,0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);

			mgr.cancel(pintent);
		}
	
	}
           
}
