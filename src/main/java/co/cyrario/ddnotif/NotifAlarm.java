/*
 * Turns the alarm broadcast scheduled by DDNotif into a posted notification, reading its title,
 * text, id, small icon resource id and optional big-icon asset path from the intent extras.
 * Tapping the notification opens the launch intent of a fixed package, and setAutoCancel removes
 * it from the shade after the tap.
 */
package co.cyrario.ddnotif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.haxe.extension.Extension;

public class NotifAlarm extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notifyIntent = context.getPackageManager()
				.getLaunchIntentForPackage("com.zenrito.dynamons3");
		// The request code is the notification id, so each id gets its own PendingIntent instead
		// of reusing one intent for every notification; a missing id extra falls back to 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				intent.getIntExtra("id", 0), notifyIntent,
				0);

		Bitmap bitmap = null;
		if (intent.hasExtra("bigIcon")) {
			try {
				// The extra holds an asset path opened through the Haxe extension's asset manager;
				// if opening fails, or decoding yields null, the bitmap stays null and the branch
				// without a large icon is used.
				InputStream stream = Extension.assetManager
						.open(intent.getStringExtra("bigIcon"));
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (IOException e) {
				bitmap = null;
			}
		}
		int smallIcon = intent.getIntExtra("smallIcon", 0);

		Notification notification;
		if (bitmap != null) {
			Notification.Builder mBuilder = new Notification.Builder(context)
					.setSmallIcon(smallIcon).setLargeIcon(bitmap)
					.setContentTitle(intent.getStringExtra("title"))
					.setContentText(intent.getStringExtra("text"))
					.setContentIntent(pendingIntent).setAutoCancel(true);

			notification = mBuilder.build();
			notificationManager.notify(intent.getIntExtra("id", 0),
					notification);
		} else {
			// Any exception while building or posting is logged, and the notification is dropped.
			try {
				Notification.Builder mBuilder = new Notification.Builder(
						context).setSmallIcon(smallIcon)
						.setContentTitle(intent.getStringExtra("title"))
						.setContentText(intent.getStringExtra("text"))
						.setContentIntent(pendingIntent).setAutoCancel(true);

				notification = mBuilder.build();
				notificationManager.notify(intent.getIntExtra("id", 0),
						notification);

			} catch (Exception e) {
				Log.e("NotifAlarm", "Notification " + intent.getIntExtra("id", 0) + " not posted", e);
			}

		}

	}

}
