// Stand-in for the Firebase realtime database client (com.google.firebase.database): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the legacy com.firebase.client stand-in.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
