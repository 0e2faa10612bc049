/*
 * Bridges Haxe code to the Firebase Realtime Database: each static method takes a path and string
 * values from Haxe, starts the database operation, and later reports the outcome through callHaxe
 * as an event name plus an optional string. init must run before any other database call, since it
 * creates _db and both listener maps, and events sent before setHaxeListener are dropped. Events
 * tied to a path embed it, e.g. refSet on "rooms/a" reports "ref_rooms/a_set_complete". The lobby,
 * game and matchmaking methods use transactions so a node is claimed only when it is empty or in
 * an expected state.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;
import org.json.JSONException;
import org.json.JSONObject;

public class DDFirebase extends Extension {
	
	/**
	 * Target of every event; null until setHaxeListener runs, and callHaxe skips events while it
	 * is null.
	 */
	static HaxeObject _haxeObject;
    static FirebaseDatabase _db;
    /**
     * Keyed by path so the matching remove method can detach the exact listener instance added for
     * that path; a second add for the same path overwrites the entry, so only the latest listener
     * can then be removed here.
     */
    static HashMap<String, ValueEventListener> _refValueListeners;
    static HashMap<String, ChildEventListener> _refChildListeners;

    public static void callHaxe(String event, String value){
        if(_haxeObject != null){
            _haxeObject.call2("onEvent", event, value);
        }
    }

    public static void setHaxeListener(HaxeObject haxeObject) {
        _haxeObject = haxeObject;
    }

    public static void init(){
        _db = FirebaseDatabase.getInstance();
        // .info/connected is Firebase's built-in boolean location that tracks whether this client
        // is connected to the database server; each change is reported as firebase_connected or
        // firebase_disconnected.
        DatabaseReference connectedRef = _db.getReference(".info/connected");

        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    callHaxe("firebase_connected", null);
                } else {
                    callHaxe("firebase_disconnected", null);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callHaxe("firebase_connect_listener_cancelled", null);
            }

        });
        // Created only here, so the add and remove listener methods depend on init having run
        // first.
        _refValueListeners = new HashMap<>();
        _refChildListeners = new HashMap<>();
    }

    /**
     * Writes value under a new child of refPath with a generated, time-ordered key from push(). An
     * empty string writes null. Completion is reported only when notifyComplete is exactly "true",
     * as ref_<path>_push_complete or ref_<path>_push_failed with the error text.
     */
    public static void refPush(final String refPath, String value, String notifyComplete){
        if(value.equals("")){
            value = null;
        }

        DatabaseReference.CompletionListener onComplete = null;
        if(notifyComplete.equals("true")) {
            onComplete = new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (error == null) {
                        callHaxe("ref_" + refPath + "_push_complete", null);
                    }else{
                        callHaxe("ref_" + refPath + "_push_failed", error.toString());
                    }
                }

            };
        }

        _db.getReference(refPath).push().setValue(value, onComplete);
    }

    /**
     * An empty string writes null, which deletes the node at refPath. Completion events follow the
     * same rule as refPush, named _set_complete and _set_failed.
     */
    public static void refSet(final String refPath, String value, String notifyComplete){
        if(value.equals("")){
            value = null;
        }

        Object setValue = value;
        // Digit-only strings are stored as numbers, e.g. "42" becomes 42, while "-5" stays a
        // string because '-' is not a digit. One too long for a long stays a string.
        if(isInt(value)){
            try {
                setValue = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }

        DatabaseReference.CompletionListener onComplete = null;
        if(notifyComplete.equals("true")) {
            onComplete = new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (error == null) {
                        callHaxe("ref_" + refPath + "_set_complete", null);
                    }else{
                        callHaxe("ref_" + refPath + "_set_failed", error.toString());
                    }
                }

            };
        }

        // "timestamp" is replaced by the server time
        if("timestamp".equals(value)){
            _db.getReference(refPath).setValue(ServerValue.TIMESTAMP, onComplete);
        }else {
            _db.getReference(refPath).setValue(setValue, onComplete);
        }
    }

    /**
     * TextUtils.isDigitsOnly returns true for an empty string, but refSet has already turned ""
     * into null before calling this, so an empty value never reaches Long.parseLong.
     */
    private static boolean isInt(String value) {
        if(value == null){
            return false;
        }else{
            return TextUtils.isDigitsOnly(value);
        }

    }

    /**
     * Queues a write the server performs when this client disconnects; passing "" queues deletion
     * of the node. The value is stored as a string, without refSet's number or timestamp
     * conversion.
     */
    public static void refSetOnDisconnect(final String refPath, String value){
        if(value.equals("")){
            value = null;
        }

        _db.getReference(refPath).onDisconnect().setValue(value);
    }

    /**
     * Cancels every onDisconnect operation queued at this exact path, including the removals
     * queued by createLobby and createGame after a successful claim.
     */
    public static void refCancelOnDisconnect(final String refPath){
        _db.getReference(refPath).onDisconnect().cancel();
    }

    /**
     * Unlike refPush and refSet, the failure event here carries no error text, only the name
     * ref_<path>_remove_failed.
     */
    public static void refRemove(final String refPath, String notifyComplete){
        DatabaseReference.CompletionListener onComplete = null;
        if(notifyComplete.equals("true")) {
            onComplete = new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference ref) {
                    if (error == null) {
                        callHaxe("ref_" + refPath + "_remove_complete", null);
                    }else{
                        callHaxe("ref_" + refPath + "_remove_failed", null);
                    }
                }

            };
        }

        _db.getReference(refPath).removeValue(onComplete);
    }

    /**
     * Each snapshot, including the one Firebase delivers right after attaching, is sent as its
     * value's toString(), or null when the node is absent; maps and lists therefore arrive in
     * Java's toString form, such as {a=1}, not as JSON.
     */
    public static void addRefValueListener(final String refPath) {
        Log.i("trace", "adding listener to ref: " + refPath);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String value = null;
                if(snapshot.getValue()!= null) {
                    value = snapshot.getValue().toString();
                }
                Log.i("trace", "calling haxe: ref_" + refPath + "_snapshot_change");
                callHaxe("ref_" + refPath + "_snapshot_change", value);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callHaxe("ref_" + refPath + "_snapshot_listener_cancelled", null);
            }
        };
        _refValueListeners.put(refPath, listener);
        _db.getReference(refPath).addValueEventListener(listener);
    }

    /**
     * When no listener is recorded for refPath nothing happens, so a repeated call simply finds no
     * entry and returns.
     */
    public static void removeRefValueListener(final String refPath) {
        ValueEventListener listener = _refValueListeners.get(refPath);
        if(listener != null) {
            _db.getReference(refPath).removeEventListener(listener);
            _refValueListeners.remove(refPath);
        }
    }

    /**
     * Child events send only the child's value as text, not its key or previousChildName, so the
     * Haxe side can only identify which child changed from the value itself.
     */
    public static void addRefChildListener(final String refPath){
        ChildEventListener childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                callHaxe("ref_" + refPath + "_child_added", dataSnapshot.getValue().toString());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                callHaxe("ref_" + refPath + "_child_changed", dataSnapshot.getValue().toString());
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                callHaxe("ref_" + refPath + "_child_removed", dataSnapshot.getValue().toString());
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                callHaxe("ref_" + refPath + "_child_moved", dataSnapshot.getValue().toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callHaxe("ref_" + refPath + "_child_listener_cancelled", null);
            }
        };

        _db.getReference(refPath).addChildEventListener(childEventListener);
        _refChildListeners.put(refPath, childEventListener);
    }

    public static void removeRefChildListener(final String refPath) {
        ChildEventListener listener = _refChildListeners.get(refPath);
        if(listener != null) {
            _db.getReference(refPath).removeEventListener(listener);
            _refChildListeners.remove(refPath);
        }
    }

    /**
     * Disconnects the client from the server; operations queued with onDisconnect then run on the
     * server, and local writes wait until goOnline.
     */
    public static void goOffline() {
        _db.goOffline();
    }

    public static void goOnline() {
        _db.goOnline();
    }

    /**
     * Reads ref once and reports the number of its direct children as a decimal string, e.g. three
     * lobbies give "3"; a missing node gives "0".
     */
    public static void getLobbyCount(String ref){
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long value = 0;
                if(snapshot.getValue()!= null) {
                    value = snapshot.getChildrenCount();
                }

                callHaxe("lobby_count_success", value+"");
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callHaxe("lobby_count_failed", error.toString());
            }
        };
        _db.getReference(ref).addListenerForSingleValueEvent(listener);
    }

    /**
     * Claims ref/key only if nothing is stored there: the transaction writes value when the
     * current data is null and aborts otherwise, so two clients racing for one key get one
     * create_lobby_success and one create_lobby_duplicate. A committed lobby is also queued for
     * removal when this client disconnects.
     */
    public static void createLobby(String ref, final String key, final String value){
        final DatabaseReference lobbyRef = _db.getReference(ref).child(key);
        lobbyRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Transaction.Result ret = null;
                // Firebase can first run this handler on cached local data, which may be null, and
                // reruns it when the server value differs, so the commit decision ends up made
                // against the server's current state.
                String currData = mutableData.getValue(String.class);
                if(currData==null) {
                    mutableData.setValue(value);
                    ret = Transaction.success(mutableData);
                } else {
                    ret = Transaction.abort();
                }
                return ret;
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    callHaxe("create_lobby_failed", databaseError.toString());
                }else{
                    if(commited){
                        lobbyRef.onDisconnect().removeValue();
                        callHaxe("create_lobby_success", null);
                    }else {
                        callHaxe("create_lobby_duplicate", null);
                    }
                }
            }
        });
    }

    /**
     * Same claim-if-empty pattern as createLobby, but value is a JSON object whose top-level
     * fields are written as separate children, followed by server timestamps in hostAliveTime and
     * battleCreationTime. Because jsonToMap reads every field as a string, {"host":"u1","level":5}
     * stores host "u1" and level "5" as strings. A committed room is queued for removal when the
     * host disconnects.
     */
    public static void createGame(String ref, final String key, final String value){
        final DatabaseReference roomRef = _db.getReference(ref).child(key);
        roomRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Transaction.Result ret = null;
                GenericTypeIndicator<Map<String,Object>> t = new GenericTypeIndicator<Map<String,Object>>() {};
                Map<String,Object> currData = mutableData.getValue(t);
                if(currData==null) {
                    HashMap<String, String> gameValues = jsonToMap(value);

                    Iterator<String> it = gameValues.keySet().iterator();
                    String currKey;

                    while (it.hasNext()){
                        currKey = it.next();
                        mutableData.child(currKey).setValue(gameValues.get(currKey));
                    }

                    mutableData.child("hostAliveTime").setValue(ServerValue.TIMESTAMP);
                    mutableData.child("battleCreationTime").setValue(ServerValue.TIMESTAMP);
                    ret = Transaction.success(mutableData);
                } else {
                    ret = Transaction.abort();
                }
                return ret;
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    callHaxe("create_game_failed", databaseError.toString());
                }else{
                    if(commited){
                        roomRef.onDisconnect().removeValue();
                        callHaxe("create_game_success", null);
                    }else {
                        callHaxe("create_game_duplicate", "room " + key + " already exists!");
                    }
                }
            }
        });
    }

    /**
     * Adds the joining player's fields to an existing room only when it has a host and no client
     * yet, and stamps clientAliveTime with server time. A room read as null commits unchanged;
     * since Firebase reruns the handler against the server value, a room that exists on the server
     * still goes through the host and client check.
     */
    public static void joinGame(String ref, final String key, final String value){
        final DatabaseReference roomRef = _db.getReference(ref).child(key);
        roomRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Transaction.Result ret = null;
                if(mutableData.getValue() != null) {
                    if (mutableData != null && mutableData.child("host").getValue() != null && mutableData.child("client").getValue() == null) {
                        HashMap<String, String> gameValues = jsonToMap(value);

                        Iterator<String> it = gameValues.keySet().iterator();
                        String currKey;

                        while (it.hasNext()) {
                            currKey = it.next();
                            mutableData.child(currKey).setValue(gameValues.get(currKey));
                        }

                        mutableData.child("clientAliveTime").setValue(ServerValue.TIMESTAMP);

                        ret = Transaction.success(mutableData);
                    } else {
                        ret = Transaction.abort();
                    }
                }else{
                    ret = Transaction.success(mutableData);
                }
                return ret;
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    callHaxe("join_game_failed", databaseError.toString());
                }else{
                    if(commited){
                        // On commit the host's value is sent so the joiner learns who hosts the
                        // room.
                        callHaxe("join_game_success", dataSnapshot.child("host").getValue(String.class));
                    }else {
                        // On abort the final snapshot picks the event: no host gives
                        // join_game_failed with "game_not_found", a client already present gives
                        // join_game_full, and anything else join_game_failed with null.
                        if(dataSnapshot.child("host").getValue() == null){
                            callHaxe("join_game_failed", "game_not_found");
                        }else{
                            if(dataSnapshot.child("client").getValue() != null){
                                callHaxe("join_game_full", null);
                            }else{
                                callHaxe("join_game_failed", null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads once up to 100 entries under matchmaking whose level child lies in the inclusive range
     * from to to, ordered by level, and keeps those whose data child equals "searching". The
     * result maps each kept key to its level, e.g. {"u7":3}; it is null when the query returned no
     * entries and "{}" when none were searching.
     */
    public static void getMatchmakingSnapshot(int from, int to){
        Query matchmaking = _db.getReference("matchmaking").orderByChild("level").startAt(from).endAt(to).limitToFirst(100);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String ret = null;
                if(snapshot.hasChildren()){
                    JSONObject data = new JSONObject();
                    for(DataSnapshot matcher : snapshot.getChildren()){
                       if(matcher.hasChild("data")) {
                           if(matcher.child("data").getValue(String.class).equals("searching")) {
                               try {
                                   data.put(matcher.getKey(), matcher.child("level").getValue());
                               } catch (JSONException e) {

                               }
                           }
                       }
                    }
                    ret = data.toString();
                }
                callHaxe("matchmaking_snapshot", ret);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callHaxe("matchmaking_snapshot_failed", error.toString());
            }
        };
        matchmaking.addListenerForSingleValueEvent(listener);
    }

    /**
     * Sets the string at ref to "locked" unless it already reads "matched", in which case the
     * transaction aborts and locked_matchmaking_failed_already_matched is sent. A node that stays
     * null commits with nothing written and is still reported as locked_matchmaking_success.
     */
    public static void lockMatchmaking(String ref){
        final DatabaseReference roomRef = _db.getReference(ref);
        roomRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Transaction.Result ret = null;
                if(mutableData.getValue() != null) {
                    if (!mutableData.getValue(String.class).equals("matched")) {
                        mutableData.setValue("locked");
                        ret = Transaction.success(mutableData);
                    } else {
                        ret = Transaction.abort();
                    }
                }else{
                    ret = Transaction.success(mutableData);
                }
                return ret;
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
             if(databaseError != null){
                    callHaxe("locked_matchmaking_failed", databaseError.toString());
                }else{
                    if(commited){
                        callHaxe("locked_matchmaking_success", null);
                    }else {
                        if(dataSnapshot.getValue(String.class).equals("matched")){
                           callHaxe("locked_matchmaking_failed_already_matched", null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Moves an entry from "searching" to "matched" atomically, so when two clients try to take the
     * same opponent only one commits; the other's transaction aborts and it receives
     * locked_matcher_failed_already_matched.
     */
    public static void lockMatcher(String ref){
        final DatabaseReference roomRef = _db.getReference(ref);
        roomRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Transaction.Result ret = null;
                if(mutableData.getValue() != null) {
                    if (mutableData.getValue(String.class).equals("searching")) {
                        mutableData.setValue("matched");
                        ret = Transaction.success(mutableData);
                    } else {
                        ret = Transaction.abort();
                    }
                }else{
                    ret = Transaction.success(mutableData);
                }
                return ret;
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot dataSnapshot) {
                if(databaseError != null){
                    callHaxe("locked_matcher_failed", databaseError.toString());
                }else{
                    if(commited){
                        callHaxe("locked_matcher_success", null);
                    }else {
                        if(!dataSnapshot.getValue(String.class).equals("searching")){
                            callHaxe("locked_matcher_failed_already_matched", null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Flattens only the top level of a JSON object into string values; nested objects and arrays
     * become their JSON text, e.g. {"a":{"b":1}} maps a to the string {"b":1}. Text that is not a
     * valid JSON object returns null instead of an empty map.
     */
    public static HashMap jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(json);
            Iterator<String> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                String value = jObject.getString(key);
                map.put(key, value);
            }

        } catch (JSONException e) {
            map = null;
        }
        return map;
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
