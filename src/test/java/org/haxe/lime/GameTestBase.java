package org.haxe.lime;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as the host does (GameActivity creates the extensions), and stands in for the
 * Haxe side: every event an extension sends is kept in events as "name value".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected final List<String> events = new ArrayList<String>();
	protected final HaxeObject haxe = new HaxeObject() {
		@Override
		public Object call2(String function, Object name, Object value) {
			events.add(name + " " + value);
			return null;
		}
	};
	protected GameActivity activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** The events since the last call are exactly these, in this order. */
	protected void assertEvents(String... expected) {
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}
}
