// Stand-in for the Firebase realtime database client (com.google.firebase.database): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the legacy com.firebase.client stand-in.
package com.google.firebase.database;

import firebase.memory.MemoryDatabase;

import java.util.Map;

/** A location in the database. */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, MemoryDatabase.QuerySpec.DEFAULT);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(MemoryDatabase.child(path, pathString));
    }

    /** A child with a new unique, time-ordered key; nothing is written. */
    public DatabaseReference push() {
        return child(MemoryDatabase.pushId());
    }

    public String getKey() {
        return MemoryDatabase.key(path);
    }

    public void setValue(Object value) {
        MemoryDatabase.get().set(path, value);
    }

    /** Keys may be relative paths; other children are kept. */
    public void updateChildren(Map<String, Object> update) {
        MemoryDatabase.get().update(path, update);
    }

    public void removeValue() {
        MemoryDatabase.get().set(path, null);
    }
}
