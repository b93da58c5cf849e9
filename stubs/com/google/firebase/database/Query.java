// Stand-in for the Firebase realtime database client (com.google.firebase.database): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the legacy com.firebase.client stand-in.
package com.google.firebase.database;

import firebase.memory.MemoryDatabase;

/**
 * Listeners are called on the main looper: first with the current data, then after each change.
 */
public class Query {

    final String path;
    final MemoryDatabase.QuerySpec spec;

    Query(String path, MemoryDatabase.QuerySpec spec) {
        this.path = path;
        this.spec = spec;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryDatabase.get().addValueListener(path, spec, listener, valueSink(listener), false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryDatabase.get().addValueListener(path, spec, listener, valueSink(listener), true);
    }

    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        MemoryDatabase.get().addChildListener(path, spec, listener, new MemoryDatabase.Listener() {
            @Override
            public void childAdded(String path, Object data, String previousKey) {
                listener.onChildAdded(new DataSnapshot(path, data), previousKey);
            }

            @Override
            public void childChanged(String path, Object data, String previousKey) {
                listener.onChildChanged(new DataSnapshot(path, data), previousKey);
            }

            @Override
            public void childRemoved(String path, Object data) {
                listener.onChildRemoved(new DataSnapshot(path, data));
            }

            @Override
            public void childMoved(String path, Object data, String previousKey) {
                listener.onChildMoved(new DataSnapshot(path, data), previousKey);
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryDatabase.get().removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryDatabase.get().removeListener(path, listener);
    }

    public Query orderByChild(String childKey) {
        return new Query(path, spec.orderByChild(childKey));
    }

    public Query limitToFirst(int limit) {
        return new Query(path, spec.limitToFirst(limit));
    }

    public Query limitToLast(int limit) {
        return new Query(path, spec.limitToLast(limit));
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /**
     * The adapter passes on only the data callback, so onCancelled is never reached through it,
     * whereas the Firebase client calls onCancelled when the server refuses or drops the listen.
     */
    private static MemoryDatabase.Listener valueSink(final ValueEventListener listener) {
        return new MemoryDatabase.Listener() {
            @Override
            public void value(String path, Object data) {
                listener.onDataChange(new DataSnapshot(path, data));
            }
        };
    }
}
