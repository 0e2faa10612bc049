package co.cyrario.ddnotif;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Calendar;

import org.haxe.extension.Extension;

public class DDNotif extends Extension {

    /**
     * Posts nothing below API 16. The id is also the PendingIntent request code, so a second call
     * with the same id replaces the earlier alarm and its extras (FLAG_UPDATE_CURRENT).
     */
    public static void scheduleNotification(int secondsFromNow, int id, String title, String message,
			String bigIcon) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// The trigger time is wall-clock based, e.g. 3600 gives one hour after now. RTC_WAKEUP
			// wakes the device for it.
			cal.add(Calendar.SECOND, secondsFromNow);
			Context applicationContext = mainActivity.getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) applicationContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent myIntent = new Intent(mainActivity, NotifAlarm.class);
			myIntent.putExtra("title", title);
			myIntent.putExtra("text", message);
			myIntent.putExtra("id", id);

			// The extra is set only for a non-empty name, so NotifAlarm's hasExtra check picks the
			// layout with a large icon.
			if (bigIcon != null && bigIcon.length() > 0) {
				myIntent.putExtra("bigIcon", bigIcon);
			}
			// getIdentifier yields 0 when no drawable named "icon" exists in that package, and 0
			// is passed on unchanged.
			int smallIconId = mainActivity
					.getApplicationContext()
					.getResources()
					.getIdentifier("icon", "drawable",
							"com.zenrito.dynamons3");

			myIntent.putExtra("smallIcon", smallIconId);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					mainActivity.getApplicationContext(), id, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					pendingIntent);
		}
	}

	/**
	 * The Intent must match the scheduled one (same component, same id as request code) to get the
	 * same PendingIntent back; extras play no part in the match. It drops the pending alarm and
	 * any notification already shown with this id.
	 */
	public static void clearNotification(int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			Context applicationContext = mainActivity.getApplicationContext();
			AlarmManager alarmManager = (AlarmManager) applicationContext
					.getSystemService(Context.ALARM_SERVICE);
			Intent myIntent = new Intent(mainActivity, NotifAlarm.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					mainActivity.getApplicationContext(), id, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			if (pendingIntent != null) {
				pendingIntent.cancel();
				alarmManager.cancel(pendingIntent);
			}

			NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
		}
	}
	
	/**
	 * Only shown notifications go; alarms still scheduled will post later.
	 */
	public static void clearAllNotifications() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
			NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}
	}


/**
 * Called when the activity is created.
 */
public void onCreate(Bundle savedInstanceState) {

}


/**
 * Called when the activity is restarted, even before it becomes visible.
 */
public void onRestart () {
	
}


/**
 * Called when the activity is started.
 */
public void onStart () {
	
}


/**
 * Called when the activity is resumed.
 */

public void onResume () {
	
}


/**
 * Called when another activity is taking focus.
 */
public void onPause () {
	
}


/**
 * Called when the activity is no longer visible.
 */

public void onStop () {
	
}


/**
 * Called when the activity is about to be destroyed.
 */

public void onDestroy () {
	
}


/**
 * Called when the activity returns a result, normally when another activity is finished.
 */
public boolean onActivityResult (int requestCode, int resultCode, Intent data) {
	return true;
}

}
