/*
 * Posts a system error notification with a default connection-error text, which callers may change
 * through the three setters before calling showNotification. The notification plays the default
 * notification sound, blinks the LED and opens the Start activity when tapped.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.main.Start;

public class NotificationError {

	private String title = "Taxivoy Alerta!";
	private String contentTitle = "Error";
	private String contentMessage = "Error de conexión, intente nuevamente";
	private Context context;

	public NotificationError(Context c) {
		this.context = c;
	}

	public void setTitle(String t) {
		this.title = t;
	}

	public void setContentTitle(String tc) {
		this.contentTitle = tc;
	}

	public void setContentMessage(String cm) {
		this.contentMessage = cm;
	}

	public void showNotification() {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.cancelar_b;
		CharSequence tickerText = title;
		long now = System.currentTimeMillis();

		Notification note = new Notification(icon, tickerText, now);

		// The LED blinks one second on and one second off; FLAG_SHOW_LIGHTS below enables it.
		note.ledARGB = 1;
		note.ledOnMS = 1000;
		note.ledOffMS = 1000;
		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		// AUTO_CANCEL removes the notification when tapped; ONLY_ALERT_ONCE keeps sound and light
		// from replaying if it is posted again while still shown.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		note.flags |= Notification.FLAG_HIGH_PRIORITY;

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		note.sound = alarmSound;

		// A fixed id makes each call replace the previous error notification instead of adding
		// another one.
		int notificationid = 222;

		Intent notificationIntent = new Intent(context.getApplicationContext(), Start.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);

		note.setLatestEventInfo(context, contentTitle, contentMessage, contentIntent);

		mNotificationManager.notify(notificationid, note);

	}

}
