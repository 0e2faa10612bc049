/*
 * Checks DDFirebase's calls against the in-process database, with the Haxe listener from
 * GameTestBase collecting each event as "name value". Each test writes through DDFirebase, then
 * checks the events with assertEvents and the stored data with read, which queries the database
 * directly. Disconnect behaviour is tested by going offline and back online, which applies the
 * writes queued for disconnection.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Map;

import org.haxe.lime.GameTestBase;
import org.junit.Before;
import org.junit.Test;

// The database lives as long as the process, as the game's does: each test works under paths of its own.
public class DDFirebaseTest extends GameTestBase {

	@Before
	public void connect() {
		// Clearing events after init drops the connection event init reports, so tests start with
		// an empty list.
		DDFirebase.setHaxeListener(haxe);
		DDFirebase.init();
		events.clear();
	}

	/**
	 * Returns what the single-value listener stored before addListenerForSingleValueEvent
	 * returned, so it relies on the callback running during that call; a cancelled read or an
	 * empty path leaves null.
	 */
	private static Object read(String path) {
		final Object[] value = new Object[1];
		FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		return value[0];
	}

	/** Drops the connection, as the server sees a client go, and comes back. */
	private void reconnect() {
		DDFirebase.goOffline();
		DDFirebase.goOnline();
		// Clearing drops the disconnected and connected events the round trip reports, so only the
		// test's own events are asserted.
		events.clear();
	}

	@Test
	public void initReportsEachConnectionChange() {
		DDFirebase.init();
		assertTrue(events.contains("firebase_connected null"));
		events.clear();
		DDFirebase.goOffline();
		assertTrue(events.contains("firebase_disconnected null"));
		events.clear();
		DDFirebase.goOnline();
		assertTrue(events.contains("firebase_connected null"));
	}

	@Test
	public void refSetStoresStringsDigitsAsNumbersServerTimeAndEmptyRemoves() {
		// With "true" as the third argument a completion event named after the path is expected.
		DDFirebase.refSet("set/name", "ann", "true");
		assertEvents("ref_set/name_set_complete null");
		assertEquals("ann", read("set/name"));
		DDFirebase.refSet("set/level", "42", "false");
		DDFirebase.refSet("set/debt", "-5", "false");
		// With "false" no completion event is expected, so the list must stay empty.
		assertEvents();
		assertEquals(42L, read("set/level"));
		DDFirebase.refSet("set/at", "1700000000000", "false");
		assertEquals(1700000000000L, read("set/at"));
		// "42" and "1700000000000" come back as Long, but "-5" is expected to stay a string.
		assertEquals("-5", read("set/debt"));
		long before = System.currentTimeMillis();
		DDFirebase.refSet("set/seen", "timestamp", "false");
		assertTrue((Long) read("set/seen") >= before);
		// An empty string removes the value, so the next read gives null.
		DDFirebase.refSet("set/name", "", "true");
		assertEvents("ref_set/name_set_complete null");
		assertNull(read("set/name"));
	}

	@Test
	public void refPushAddsANewChildEachTimeAndRefRemoveDeletes() {
		DDFirebase.refPush("push/log", "a", "true");
		DDFirebase.refPush("push/log", "b", "true");
		assertEvents("ref_push/log_push_complete null", "ref_push/log_push_complete null");
		// The expected list [a, b] follows push order, since the values are read in the order of
		// their generated keys.
		assertEquals("[a, b]", new ArrayList<Object>(((Map<?, ?>) read("push/log")).values()).toString());
		DDFirebase.refRemove("push/log", "true");
		assertEvents("ref_push/log_remove_complete null");
		assertNull(read("push/log"));
	}

	@Test
	public void onDisconnectWriteHappensWhenTheConnectionDropsUnlessCancelled() {
		DDFirebase.refSetOnDisconnect("disc/state", "offline");
		DDFirebase.refSetOnDisconnect("disc/other", "offline");
		// Cancelling disc/other drops only its queued write; disc/state stays queued and is
		// written only once the connection drops.
		DDFirebase.refCancelOnDisconnect("disc/other");
		assertNull(read("disc/state"));
		reconnect();
		assertEquals("offline", read("disc/state"));
		assertNull(read("disc/other"));
	}

	@Test
	public void valueListenerHearsTheValueOnEachChangeUntilRemoved() {
		DDFirebase.addRefValueListener("value/none");
		// A listener on a path with no data is still told once, with null.
		assertEvents("ref_value/none_snapshot_change null");
		DDFirebase.refSet("value/room/a", "1", "false");
		DDFirebase.addRefValueListener("value/room");
		// Adding the listener reports the current value at once, and each later change reports the
		// whole value again.
		assertEvents("ref_value/room_snapshot_change {a=1}");
		DDFirebase.refSet("value/room/b", "x", "false");
		assertEvents("ref_value/room_snapshot_change {a=1, b=x}");
		DDFirebase.removeRefValueListener("value/room");
		DDFirebase.refSet("value/room/a", "2", "false");
		assertEvents();
	}

	@Test
	public void childListenerHearsChildrenAddedChangedAndRemovedUntilRemoved() {
		DDFirebase.refSet("child/a", "x", "false");
		DDFirebase.addRefChildListener("child");
		// The existing child a is reported as added when the listener is added; events carry the
		// child's value, not its key.
		assertEvents("ref_child_child_added x");
		DDFirebase.refSet("child/b", "y", "false");
		DDFirebase.refSet("child/a", "z", "false");
		DDFirebase.refRemove("child/b", "false");
		// The order follows the writes: b added, a changed to z, then b removed.
		assertEvents("ref_child_child_added y", "ref_child_child_changed z", "ref_child_child_removed y");
		DDFirebase.removeRefChildListener("child");
		DDFirebase.refSet("child/c", "w", "false");
		assertEvents();
	}

	@Test
	public void lobbyCountCountsTheChildren() {
		DDFirebase.refSet("count/lobbies/one", "a", "false");
		DDFirebase.refSet("count/lobbies/two", "b", "false");
		DDFirebase.getLobbyCount("count/lobbies");
		DDFirebase.getLobbyCount("count/none");
		// A path with no data counts as 0 rather than failing.
		assertEvents("lobby_count_success 2", "lobby_count_success 0");
	}

	@Test
	public void createLobbyOncePerKeyAndTheLobbyGoesWithTheConnection() {
		DDFirebase.createLobby("lobbies", "k1", "host");
		assertEvents("create_lobby_success null");
		assertEquals("host", read("lobbies/k1"));
		DDFirebase.createLobby("lobbies", "k1", "other");
		// A second create under the same key reports a duplicate and leaves the first value in
		// place.
		assertEvents("create_lobby_duplicate null");
		assertEquals("host", read("lobbies/k1"));
		reconnect();
		// The lobby is gone after reconnecting, so creating it is expected to also remove it when
		// the connection drops.
		assertNull(read("lobbies/k1"));
	}

	@Test
	public void createGameWritesTheJsonFieldsAsStringsWithServerTimes() {
		long before = System.currentTimeMillis();
		DDFirebase.createGame("games", "r1", "{\"host\":\"ann\",\"level\":7}");
		assertEvents("create_game_success null");
		assertEquals("ann", read("games/r1/host"));
		// The number 7 from the JSON is stored as the string "7", and both time fields hold server
		// times no earlier than the test's start.
		assertEquals("7", read("games/r1/level"));
		assertTrue((Long) read("games/r1/hostAliveTime") >= before);
		assertTrue((Long) read("games/r1/battleCreationTime") >= before);
		DDFirebase.createGame("games", "r1", "{\"host\":\"bob\"}");
		assertEvents("create_game_duplicate room r1 already exists!");
		assertEquals("ann", read("games/r1/host"));
	}

	@Test
	public void createGameWithJsonThatDoesNotParseFailsAndWritesNothing() {
		DDFirebase.createGame("games", "bad", "not json");
		// Only the event's prefix is checked, since its value is the error's text.
		assertTrue(events.get(0).startsWith("create_game_failed "));
		assertNull(read("games/bad"));
	}

	@Test
	public void joinGameSucceedsOnceThenTheRoomIsFull() {
		DDFirebase.createGame("join", "r", "{\"host\":\"ann\"}");
		events.clear();
		DDFirebase.joinGame("join", "r", "{\"client\":\"bob\"}");
		// The join event carries the room's host name; a second join reports full and leaves bob
		// in the client slot.
		assertEvents("join_game_success ann");
		assertEquals("bob", read("join/r/client"));
		assertTrue(read("join/r/clientAliveTime") instanceof Long);
		DDFirebase.joinGame("join", "r", "{\"client\":\"cy\"}");
		assertEvents("join_game_full null");
		assertEquals("bob", read("join/r/client"));
	}

	@Test
	public void matchmakingSnapshotHoldsTheSearchingMatchersInRange() {
		DDFirebase.refSet("matchmaking/p1/level", "5", "false");
		DDFirebase.refSet("matchmaking/p1/data", "searching", "false");
		DDFirebase.refSet("matchmaking/p2/level", "6", "false");
		DDFirebase.refSet("matchmaking/p2/data", "matched", "false");
		DDFirebase.refSet("matchmaking/p3/level", "3", "false");
		DDFirebase.refSet("matchmaking/p3/data", "searching", "false");
		DDFirebase.refSet("matchmaking/p4/level", "11", "false");
		DDFirebase.refSet("matchmaking/p4/data", "searching", "false");
		DDFirebase.getMatchmakingSnapshot(3, 10);
		// p2 is left out as matched and p4 as level 11; level 3 counts as in range, and the
		// expected JSON lists p3 (3) before p1 (5).
		assertEvents("matchmaking_snapshot {\"p3\":3,\"p1\":5}");
	}

	@Test
	public void lockMatchmakingLocksUnlessAlreadyMatched() {
		DDFirebase.refSet("lock/a", "searching", "false");
		DDFirebase.lockMatchmaking("lock/a");
		assertEvents("locked_matchmaking_success null");
		// A searching value becomes "locked"; a matched one is left unchanged and reported as
		// already matched.
		assertEquals("locked", read("lock/a"));
		DDFirebase.refSet("lock/b", "matched", "false");
		DDFirebase.lockMatchmaking("lock/b");
		assertEvents("locked_matchmaking_failed_already_matched null");
		assertEquals("matched", read("lock/b"));
	}

	@Test
	public void lockMatcherClaimsASearchingMatcherOnce() {
		DDFirebase.refSet("matcher/a", "searching", "false");
		DDFirebase.lockMatcher("matcher/a");
		assertEvents("locked_matcher_success null");
		assertEquals("matched", read("matcher/a"));
		// The first lock turned the value to "matched", so a second lock on the same path fails.
		DDFirebase.lockMatcher("matcher/a");
		assertEvents("locked_matcher_failed_already_matched null");
	}
}
