/*
 * Each alarm broadcast builds one reminder notification. The app's name becomes the title, and the
 * reminder sentence is both the ticker and the body text. Tapping the notification starts the main
 * activity through a PendingIntent.
 */
package com.lansaren.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that CallRecordingAppActivity.SetAlarm() schedules five days after the last
 * launch and reminds the user of the app with a notification that opens it.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

	/**
	 * Public so callers can look the reminder up in the NotificationManager; since every reminder
	 * uses this ID, a later one replaces one still shown.
	 */
	public static final int NOTIFICATION_ID_REMINDER = 4643;

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence appName = context.getString(R.string.app_name);
		CharSequence text = "Your calls are waiting: open " + appName + " to manage your recordings.";

		Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		// Auto-cancel removes the reminder once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, appName);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);

		Intent appIntent = new Intent(context, CallRecordingAppActivity.class);
		notification.contentIntent = PendingIntent.getActivity(context, 0, appIntent, 0);

		notificationManager.notify(NOTIFICATION_ID_REMINDER, notification);
	}
}
