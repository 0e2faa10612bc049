// Stand-in replacement for Firebase Realtime Database: names a generic type for getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
