// Stand-in for the Firebase realtime database client (com.google.firebase.database): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the legacy com.firebase.client stand-in.
package com.google.firebase.database;

import firebase.memory.MemoryDatabase;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(MemoryDatabase.child("", path));
    }

    /** Only the URL's path counts; the host is ignored, so every host names the same tree. */
    public DatabaseReference getReferenceFromUrl(String url) {
        return new DatabaseReference(MemoryDatabase.pathFromUrl(url));
    }
}
