// Stand-in for the legacy Firebase realtime database client (com.firebase.client): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the com.google.firebase.database stand-in.
package com.firebase.client;

/** Passed to onCancelled; the in-memory database never cancels a listener. */
public class FirebaseError {

    private final int code;
    private final String message;

    public FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
