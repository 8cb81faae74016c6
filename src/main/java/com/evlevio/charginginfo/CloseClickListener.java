/*
 * Closes the given HelpActivity when the view this listener is attached to is clicked.
 */
package com.evlevio.charginginfo;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	HelpActivity activity;
	
	/**
	 * Constructor
	 * 
	 * @param activity : the HelpActivity instance for the caller
	 */
	CloseClickListener(HelpActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
