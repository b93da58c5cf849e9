// Stand-in for the legacy Firebase realtime database client (com.firebase.client): the database
// server cannot be reached here, so this works on the process-wide in-memory tree in
// firebase.memory.MemoryDatabase, shared with the com.google.firebase.database stand-in.
package com.firebase.client;

import firebase.memory.MemoryDatabase;
import firebase.memory.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An unchanging copy of the data at a location. getValue() gives HashMaps, ArrayLists, Strings,
 * Longs, Doubles and Booleans; getChildren() follows the query's order.
 */
public class DataSnapshot {

    private final String path;
    private final Object data;

    DataSnapshot(String path, Object data) {
        this.path = path;
        this.data = data;
    }

    public String getKey() {
        return MemoryDatabase.key(path);
    }

    public Object getValue() {
        return Values.toPlain(data);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(data, valueType);
    }

    public boolean exists() {
        return data != null;
    }

    public boolean hasChild(String path) {
        return Values.childAt(data, path) != null;
    }

    public long getChildrenCount() {
        return data instanceof Map ? ((Map<?, ?>) data).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                children.add(new DataSnapshot(MemoryDatabase.child(path, (String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public Firebase getRef() {
        return new Firebase("/" + path);
    }
}
