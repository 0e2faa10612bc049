// Stand-in replacement for Firebase Realtime Database: a location to write to, as DDFirebase uses it.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, FirebaseDatabase.join(this.path, path));
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    /** null removes the value; ServerValue.TIMESTAMP is stored as the time of the write. */
    public void setValue(Object value, CompletionListener listener) {
        db.write(path, value);
        if (listener != null) {
            listener.onComplete(null, this);
        }
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(db, path);
    }

    /**
     * Runs the handler on the data as it stands: a success is written, an abort writes nothing, and
     * an exception from the handler completes it with an error.
     */
    public void runTransaction(Transaction.Handler handler) {
        Object[] data = {db.read(path)};
        Transaction.Result result;
        try {
            result = handler.doTransaction(new MutableData(data, ""));
        } catch (RuntimeException e) {
            handler.onComplete(new DatabaseError("the transaction threw " + e), false,
                    new DataSnapshot(getKey(), db.read(path)));
            return;
        }
        if (result.committed) {
            db.write(path, data[0]);
        }
        handler.onComplete(null, result.committed, new DataSnapshot(getKey(), db.read(path)));
    }
}
