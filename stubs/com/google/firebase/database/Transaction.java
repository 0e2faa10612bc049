// Stand-in replacement for Firebase Realtime Database: a transaction's handler and its outcome.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean committed;

        private Result(boolean committed) {
            this.committed = committed;
        }
    }

    /**
     * This stub ignores the data, while Firebase's Result carries it to commit.
     */
    public static Result success(MutableData data) {
        return new Result(true);
    }

    public static Result abort() {
        return new Result(false);
    }
}
