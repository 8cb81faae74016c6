/*
 * Shows the help string resource rendered from HTML in a scrolling text view, with a close button
 * whose click handler receives this activity.
 */
package com.evlevio.charginginfo;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helplayout);
		TextView tv = (TextView)findViewById(R.id.helptext);
		tv.setText(Html.fromHtml(this.getString(R.string.help)));
		// Without this the TextView itself would not scroll when the text is taller than the view.
		tv.setMovementMethod(new ScrollingMovementMethod());
        Button helpexit = (Button)findViewById(R.id.helpclose);
		helpexit.setOnClickListener(new CloseClickListener(this));
    }
}
