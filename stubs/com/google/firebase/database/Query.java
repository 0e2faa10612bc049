// Stand-in replacement for Firebase Realtime Database: a location, optionally ordered by a child
// and limited to a range of it, and the listeners on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderBy;
    private final double start;
    private final double end;
    private final int limit;

    Query(FirebaseDatabase db, String path) {
        this(db, path, null, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Integer.MAX_VALUE);
    }

    private Query(FirebaseDatabase db, String path, String orderBy, double start, double end, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, start, end, limit);
    }

    public Query startAt(double value) {
        return new Query(db, path, orderBy, value, end, limit);
    }

    public Query endAt(double value) {
        return new Query(db, path, orderBy, start, value, limit);
    }

    /**
     * Firebase throws for a count of zero or less and when a limit is set twice, and it rejects a
     * second orderBy or a repeated startAt or endAt; this stub accepts any value and a later call
     * replaces the earlier one.
     */
    public Query limitToFirst(int count) {
        return new Query(db, path, orderBy, start, end, count);
    }

    String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The data here; ordered by a child, only the children whose value of it is a number in range. */
    Object read() {
        Object value = db.read(path);
        if (orderBy == null) {
            return value;
        }
        List<Map.Entry<String, Object>> matching = new ArrayList<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.children(value).entrySet()) {
            Object order = FirebaseDatabase.at(child.getValue(), orderBy);
            // Firebase keeps children that lack this child or hold a non-number, sorted by type;
            // this stub drops them.
            if (order instanceof Number && ((Number) order).doubleValue() >= start
                    && ((Number) order).doubleValue() <= end) {
                matching.add(child);
            }
        }
        // A stable sort: children with the same value keep their key order.
        matching.sort(Comparator.comparingDouble(
                child -> ((Number) FirebaseDatabase.at(child.getValue(), orderBy)).doubleValue()));
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> child : matching.subList(0, Math.min(limit, matching.size()))) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Firebase delivers the first snapshot later on the main thread, while this stub calls
     * onDataChange before returning.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Object value = read();
        db.registrations.add(new Object[] {this, listener, value});
        listener.onDataChange(new DataSnapshot(getKey(), value));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Object value = read();
        db.registrations.add(new Object[] {this, listener, value});
        FirebaseDatabase.childrenChanged(listener, FirebaseDatabase.children(null), FirebaseDatabase.children(value));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(getKey(), read()));
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    private void remove(Object listener) {
        for (Object[] registration : new ArrayList<Object[]>(db.registrations)) {
            if (registration[1] == listener && ((Query) registration[0]).path.equals(path)) {
                db.registrations.remove(registration);
            }
        }
    }
}
