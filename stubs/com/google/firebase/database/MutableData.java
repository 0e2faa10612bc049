// Stand-in replacement for Firebase Realtime Database: the data a transaction reads and changes.
// data[0] holds the value at the transaction's location; path is relative to it.
package com.google.firebase.database;

public class MutableData {
    private final Object[] data;
    private final String path;

    MutableData(Object[] data, String path) {
        this.data = data;
        this.path = path;
    }

    public Object getValue() {
        return FirebaseDatabase.at(data[0], path);
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(getValue());
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> type) {
        return (T) getValue();
    }

    public void setValue(Object value) {
        data[0] = FirebaseDatabase.put(data[0], path, FirebaseDatabase.normalize(value));
    }

    public MutableData child(String path) {
        return new MutableData(data, FirebaseDatabase.join(this.path, path));
    }
}
