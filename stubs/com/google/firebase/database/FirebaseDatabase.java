// Stand-in replacement for Firebase Realtime Database (not served here, and its server can't be
// had): client and server in one process, the database held in memory. Values are stored as
// Firebase gives them back: String, Boolean, Long, Double, and a sorted Map for an object.
// Writes copy the path they change, so a value once read never changes under its reader.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private Object root;
    private boolean connected = true;
    private long pushCount;
    /** Listeners in the order they were added: each is {query, listener, last value it heard}. */
    final List<Object[]> registrations = new ArrayList<Object[]>();
    /** Writes the server applies when this client drops: each is {path, value}. */
    final List<Object[]> disconnectWrites = new ArrayList<Object[]>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    public void goOffline() {
        if (connected) {
            connected = false;
            for (Object[] write : disconnectWrites) {
                root = put(root, (String) write[0], normalize(write[1]));
            }
            disconnectWrites.clear();
            changed();
        }
    }

    public void goOnline() {
        connected = true;
        changed();
    }

    String pushKey() {
        // Unique in the process, and in creation order when keys are sorted.
        return String.format("-%015d", ++pushCount);
    }

    Object read(String path) {
        return ".info/connected".equals(path) ? (Object) connected : at(root, path);
    }

    void write(String path, Object value) {
        root = put(root, path, normalize(value));
        changed();
    }

    /** Tells each listener whose data now differs from what it last heard. */
    void changed() {
        for (Object[] registration : new ArrayList<Object[]>(registrations)) {
            if (!registrations.contains(registration)) {
                continue;
            }
            Query query = (Query) registration[0];
            Object before = registration[2];
            Object now = query.read();
            if (Objects.equals(before, now)) {
                continue;
            }
            registration[2] = now;
            if (registration[1] instanceof ValueEventListener) {
                ((ValueEventListener) registration[1]).onDataChange(new DataSnapshot(query.getKey(), now));
            } else {
                childrenChanged((ChildEventListener) registration[1], children(before), children(now));
            }
        }
    }

    static void childrenChanged(ChildEventListener listener, Map<String, Object> before, Map<String, Object> now) {
        for (Map.Entry<String, Object> child : before.entrySet()) {
            if (!now.containsKey(child.getKey())) {
                listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            if (!before.containsKey(child.getKey())) {
                listener.onChildAdded(snapshot, previous);
            } else if (!before.get(child.getKey()).equals(child.getValue())) {
                listener.onChildChanged(snapshot, previous);
            }
            previous = child.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
    }

    /** Joins a path and a relative path, with no empty segments: "a/" + "/b" gives "a/b". */
    static String join(String path, String relative) {
        StringBuilder joined = new StringBuilder();
        for (String key : (path + "/" + relative).split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return joined.toString();
    }

    static Object at(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = children(node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path; null removes it, and a map left empty goes too. */
    static Object put(Object node, String path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        int slash = path.indexOf('/');
        String key = slash < 0 ? path : path.substring(0, slash);
        TreeMap<String, Object> copy = new TreeMap<String, Object>(children(node));
        Object child = put(copy.get(key), slash < 0 ? "" : path.substring(slash + 1), value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Ints become Long, maps sorted maps without null entries, ServerValue.TIMESTAMP the time now. */
    static Object normalize(Object value) {
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }
}
