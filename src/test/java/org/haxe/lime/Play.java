/*
 * Runs a script file, named by the play.file system property, as one Robolectric test on a
 * GameActivity with alarms that fire on their own. Each line is split into words, then either
 * advances the main looper's clock or invokes a public static method found by reflection, after
 * which the looper is idled. After each executed line it compares the active notifications with
 * those seen after the previous one and prints the ones that appeared, changed or went away.
 */
package org.haxe.lime;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start (./play FILE): stands in for the game's Haxe side. It starts GameActivity, then runs
 * FILE's lines in order: "package.Class.method arg ..." calls that public static method ('a b'
 * quotes an argument with spaces, '' is empty), and "wait N" lets N seconds pass on the device
 * clock. A HaxeObject parameter gets this runner, which prints each event it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.cyrario.ddnotif")
public class Play {
	/**
	 * Notifications as printed after the previous line, keyed by id; printNotifications compares
	 * against it to print only differences.
	 */
	private final Map<Integer, String> shown = new HashMap<Integer, String>();

	@Test
	public void play() throws Exception {
		// Auto-scheduling lets "wait" post notifications whose time falls within the waited span.
		ShadowAlarmManager.setAutoSchedule(true);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		HaxeObject haxe = new HaxeObject() {
			@Override
			public Object call2(String function, Object name, Object value) {
				System.out.println(function + " " + name + " " + value);
				return null;
			}
		};
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play.file")))) {
			List<String> words = new ArrayList<String>();
			// A quoted run is taken before plain words, so "X.f 'a b' 3" yields [X.f, a b, 3], and
			// '' yields an empty word.
			Matcher word = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
			while (word.find()) words.add(word.group(1) != null ? word.group(1) : word.group(2));
			// Blank lines and lines whose first word starts with # are skipped without printing or
			// idling.
			if (words.isEmpty() || words.get(0).startsWith("#")) continue;
			System.out.println("> " + line.trim());
			if (words.get(0).equals("wait")) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words.get(1))));
			} else {
				call(words, haxe);
				// Idling runs what the call posted to the main looper, so its events and
				// notifications show before the next line.
				shadowOf(Looper.getMainLooper()).idle();
			}
			printNotifications(activity);
		}
	}

	private static void call(List<String> words, HaxeObject haxe) throws Exception {
		String name = words.get(0);
		// Everything before the last dot is the class and the rest the method, so the class must
		// be fully qualified.
		Class<?> type = Class.forName(name.substring(0, name.lastIndexOf('.')));
		for (Method method : type.getMethods()) {
			// Only the named static method's parameters are converted: another one's int could
			// refuse a word meant as a String.
			if (!method.getName().equals(name.substring(name.lastIndexOf('.') + 1))
					|| !Modifier.isStatic(method.getModifiers())) continue;
			Class<?>[] parameters = method.getParameterTypes();
			List<Object> args = new ArrayList<Object>();
			int next = 1;
			for (Class<?> parameter : parameters) {
				// A HaxeObject parameter uses no word; each other parameter takes the next word,
				// converted to its type.
				if (parameter == HaxeObject.class) args.add(haxe);
				else if (next < words.size()) args.add(convert(parameter, words.get(next++)));
			}
			// A method fits only if every word was used and every parameter got a value;
			// f(HaxeObject, String) with one word ends with next 2 and two args. The first fitting
			// static method is invoked.
			if (next == words.size() && args.size() == parameters.length) {
				Object result = method.invoke(null, args.toArray());
				if (method.getReturnType() != void.class) System.out.println("= " + result);
				return;
			}
		}
		// Reached when no static method of that name fits the number of words.
		throw new NoSuchMethodException(name + " with " + (words.size() - 1) + " arguments");
	}

	private static Object convert(Class<?> type, String word) {
		// Only int and boolean are converted; other parameter types get the word as a String.
		// parseBoolean gives false for anything but "true" in any case.
		if (type == int.class) return Integer.parseInt(word);
		if (type == boolean.class) return Boolean.parseBoolean(word);
		return word;
	}

	private void printNotifications(GameActivity activity) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, String> now = new HashMap<Integer, String>();
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			Bundle extras = notification.getNotification().extras;
			now.put(notification.getId(), "title=" + extras.getCharSequence("android.title")
					+ " text=" + extras.getCharSequence("android.text")
					+ " largeIcon=" + (notification.getNotification().getLargeIcon() != null));
		}
		for (Map.Entry<Integer, String> entry : now.entrySet()) {
			// An id is printed when it is new or its title, text or large-icon flag differs from
			// last time.
			if (!entry.getValue().equals(shown.get(entry.getKey()))) {
				System.out.println("notification shown id=" + entry.getKey() + " " + entry.getValue());
			}
		}
		for (Integer id : shown.keySet()) {
			if (!now.containsKey(id)) System.out.println("notification gone id=" + id);
		}
		// The map then holds exactly the current notifications for the next line's comparison.
		shown.clear();
		shown.putAll(now);
	}
}
