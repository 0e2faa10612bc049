/*
 * Checks DDNotif's scheduling and clearing on the activity GameTestBase builds, with Robolectric's
 * alarm manager set to deliver alarms by itself. Advancing the main looper's clock is what makes a
 * scheduled notification appear. Each test then finds the active notifications by id to check
 * their title, text, icons and removal.
 */
package co.cyrario.ddnotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;

import org.haxe.lime.GameTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

// DDNotif's package is instrumented so that its trigger times follow the device clock.
@Config(instrumentedPackages = "co.cyrario.ddnotif")
public class DDNotifTest extends GameTestBase {
	private NotificationManager notifications;

	@Before
	public void autoFireAlarms() {
		// Auto-scheduling makes the shadow alarm manager deliver an alarm once the looper clock
		// reaches its time, which passSeconds relies on.
		ShadowAlarmManager.setAutoSchedule(true);
		notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void passSeconds(long seconds) {
		// Moves the main looper's clock forward and runs everything due by then, including alarms
		// set to fire in that span; 59 seconds then 1 more reaches exactly 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Gives null when nothing is posted under id, so tests can assert absence as well as presence.
	 */
	private Notification shown(int id) {
		for (StatusBarNotification notification : notifications.getActiveNotifications()) {
			if (notification.getId() == id) return notification.getNotification();
		}
		return null;
	}

	@Test
	public void scheduledNotificationShowsWhenItsTimeComesWithTheAssetAsLargeIcon() {
		DDNotif.scheduleNotification(60, 1, "Energy full", "Your team is ready", "notif_large.png");
		// At 59 seconds the 60-second alarm has not fired yet; the next second crosses its trigger
		// time.
		passSeconds(59);
		assertNull(shown(1));
		passSeconds(1);
		Notification notification = shown(1);
		assertEquals("Energy full", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your team is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName()),
				notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
	}

	@Test
	public void noLargeIconWithoutANameOrForAMissingAsset() {
		DDNotif.scheduleNotification(10, 2, "a", "none", "");
		// An empty asset name and a name with no matching asset are both expected to still post a
		// notification, only without a large icon.
		DDNotif.scheduleNotification(10, 3, "b", "missing", "no_such_asset.png");
		passSeconds(10);
		assertEquals("none", shown(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shown(2).getLargeIcon());
		assertEquals("missing", shown(3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(shown(3).getLargeIcon());
	}

	@Test
	public void schedulingTheSameIdAgainReplacesTheEarlierAlarm() {
		DDNotif.scheduleNotification(10, 4, "first", "first", "");
		DDNotif.scheduleNotification(30, 4, "second", "second", "");
		// The first alarm for id 4 would have fired by 10 seconds, so its absence shows the second
		// call replaced it.
		passSeconds(10);
		assertNull(shown(4));
		passSeconds(20);
		assertEquals("second", shown(4).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(1, notifications.getActiveNotifications().length);
	}

	@Test
	public void clearNotificationDropsItsPendingAlarmAndItsShownNotification() {
		DDNotif.scheduleNotification(5, 5, "shown", "shown", "");
		DDNotif.scheduleNotification(60, 6, "pending", "pending", "");
		DDNotif.scheduleNotification(60, 7, "other", "other", "");
		// Clearing 5 removes a notification already shown, while clearing 6 must cancel an alarm
		// that has not fired; id 7 is the untouched control.
		passSeconds(5);
		DDNotif.clearNotification(5);
		DDNotif.clearNotification(6);
		assertNull(shown(5));
		passSeconds(60);
		assertNull(shown(6));
		assertNotNull(shown(7));
	}

	@Test
	public void clearAllNotificationsRemovesEveryShownNotification() {
		DDNotif.scheduleNotification(1, 8, "a", "a", "");
		DDNotif.scheduleNotification(2, 9, "b", "b", "notif_large.png");
		passSeconds(2);
		assertEquals(2, notifications.getActiveNotifications().length);
		DDNotif.clearAllNotifications();
		assertEquals(0, notifications.getActiveNotifications().length);
	}
}
