/*
 * Stand-in for the Android support library's notification builder, under the name the app calls
 * it by. It hands each call on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class af {
	private final Notification.Builder builder;

	public af(Context context) {
		builder = new Notification.Builder(context);
	}

	/** Sets the title. */
	public af a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** Sets the text. */
	public af b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** Sets the small icon. */
	public af a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	/** Sets the intent sent when the notification is clicked. */
	public af a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	/** Builds the notification. */
	public Notification a() {
		return builder.build();
	}
}
