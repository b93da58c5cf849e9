// Stand-in for the legacy Firebase realtime database client (com.firebase.client): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the com.google.firebase.database stand-in.
package com.firebase.client;

/** previousChildName is the key of the child before this one in the query's order, or null. */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(FirebaseError error);
}
