// Stand-in for the legacy Firebase realtime database client (com.firebase.client): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the com.google.firebase.database stand-in.
package com.firebase.client;

import android.content.Context;

import firebase.memory.MemoryDatabase;

import java.util.Map;

/**
 * A location in the database. The URL's host is ignored: only its path counts, so every host
 * names the same tree.
 */
public class Firebase extends Query {

    public Firebase(String url) {
        super(MemoryDatabase.pathFromUrl(url), MemoryDatabase.QuerySpec.DEFAULT);
    }

    /** No-op: the in-memory database needs no context. */
    public static void setAndroidContext(Context context) {
    }

    public Firebase child(String pathString) {
        return new Firebase("/" + MemoryDatabase.child(path, pathString));
    }

    /** A child with a new unique, time-ordered key; nothing is written. */
    public Firebase push() {
        return child(MemoryDatabase.pushId());
    }

    public String getKey() {
        return MemoryDatabase.key(path);
    }

    public void setValue(Object value) {
        MemoryDatabase.get().set(path, value);
    }

    /** Keys may be relative paths; other children are kept. */
    public void updateChildren(Map<String, Object> children) {
        MemoryDatabase.get().update(path, children);
    }

    public void removeValue() {
        MemoryDatabase.get().set(path, null);
    }
}
