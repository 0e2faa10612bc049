// Stand-in replacement for Firebase Realtime Database: writes that the server applies when this
// client's connection drops (FirebaseDatabase.goOffline).
package com.google.firebase.database;

import java.util.Iterator;

public class OnDisconnect {
    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public void setValue(Object value) {
        db.disconnectWrites.add(new Object[] {path, value});
    }

    public void removeValue() {
        setValue(null);
    }

    /** Drops what is queued at this path and below it. */
    public void cancel() {
        for (Iterator<Object[]> it = db.disconnectWrites.iterator(); it.hasNext(); ) {
            String queued = (String) it.next()[0];
            if (path.isEmpty() || queued.equals(path) || queued.startsWith(path + "/")) {
                it.remove();
            }
        }
    }
}
