// Stand-in for the legacy Firebase realtime database client (com.firebase.client): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the com.google.firebase.database stand-in.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    /** Replaced on write by the current time in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
