// Stand-in (not the Firebase SDK): the one in-memory tree behind both Firebase realtime database
// client APIs the app uses (com.firebase.client and com.google.firebase.database). The database
// server cannot be reached here, so reads, writes and listeners work on this process-wide tree and
// events are delivered on the main looper after each change, as the real clients do.
package firebase.memory;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public final class MemoryDatabase {

    private static final MemoryDatabase INSTANCE = new MemoryDatabase();

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastPushRandom = new int[12];

    private final Object lock = new Object();
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private MemoryDatabase() {
    }

    public static MemoryDatabase get() {
        return INSTANCE;
    }

    // ---- paths: "" is the root, otherwise segments joined by "/" without leading or trailing "/"

    /** Path part of a database URL; the host is ignored. A string without "://" is taken as a path. */
    public static String pathFromUrl(String url) {
        String rest = url;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            int slash = url.indexOf('/', scheme + 3);
            rest = slash < 0 ? "" : url.substring(slash);
        }
        int query = rest.indexOf('?');
        if (query >= 0) rest = rest.substring(0, query);
        return child("", rest);
    }

    public static String child(String path, String childPath) {
        StringBuilder sb = new StringBuilder(path);
        for (String segment : childPath.split("/")) {
            if (segment.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(segment);
        }
        return sb.toString();
    }

    /** Last segment of a path, or null for the root. */
    public static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** A new unique key: 8 characters of time then 12 random ones, so keys sort in creation order. */
    public static synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = RANDOM.nextInt(64);
        } else {
            // Same millisecond: count up so the key still sorts after the previous one.
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(id);
    }

    // ---- reads and writes

    /** Copy-on-write replacement of the node at segs[from..] below node; stored maps are never changed. */
    private static Object replace(Object node, String[] segs, int from, Object value) {
        if (from == segs.length) return value;
        TreeMap<String, Object> copy = Values.newNode();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) node;
            copy.putAll(map);
        }
        Object child = replace(copy.get(segs[from]), segs, from + 1, value);
        if (child == null) copy.remove(segs[from]);
        else copy.put(segs[from], child);
        return copy.isEmpty() ? null : copy;
    }

    public void set(String path, Object value) {
        Map<String, Object> one = new LinkedHashMap<>();
        one.put("", value);
        update(path, one);
    }

    /** Writes every entry (its key may be a relative path) at once, then raises events once. */
    public void update(String path, Map<String, ?> values) {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            Object newRoot = root;
            for (Map.Entry<String, ?> e : values.entrySet()) {
                newRoot = replace(newRoot, segments(child(path, e.getKey())), 0, Values.normalize(e.getValue(), now));
            }
            root = newRoot;
            raiseEvents();
        }
    }

    // ---- listeners

    /** Receives events for one registration; paths and data are those of the snapshot to hand out. */
    public abstract static class Listener {
        public void value(String path, Object data) {
        }

        public void childAdded(String path, Object data, String previousKey) {
        }

        public void childChanged(String path, Object data, String previousKey) {
        }

        public void childRemoved(String path, Object data) {
        }

        public void childMoved(String path, Object data, String previousKey) {
        }
    }

    /** Query parameters: order by a child's value (or by key when null) and an optional limit. */
    public static final class QuerySpec {
        public static final QuerySpec DEFAULT = new QuerySpec(null, 0, false);
        final String orderByChild;
        final int limit;
        final boolean fromLast;

        private QuerySpec(String orderByChild, int limit, boolean fromLast) {
            this.orderByChild = orderByChild;
            this.limit = limit;
            this.fromLast = fromLast;
        }

        public QuerySpec orderByChild(String child) {
            return new QuerySpec(child, limit, fromLast);
        }

        public QuerySpec limitToFirst(int n) {
            return new QuerySpec(orderByChild, n, false);
        }

        public QuerySpec limitToLast(int n) {
            return new QuerySpec(orderByChild, n, true);
        }

        boolean isDefault() {
            return orderByChild == null && limit == 0;
        }
    }

    private static final class Registration {
        final String path;
        final QuerySpec spec;
        final boolean child;
        final Object owner;
        final Listener listener;
        volatile boolean active = true;
        Object lastView;

        Registration(String path, QuerySpec spec, boolean child, Object owner, Listener listener) {
            this.path = path;
            this.spec = spec;
            this.child = child;
            this.owner = owner;
            this.listener = listener;
        }
    }

    /**
     * Adds a value listener; its first event carries the current data. With once it is dropped
     * after that event.
     */
    public void addValueListener(String path, QuerySpec spec, Object owner, Listener listener, boolean once) {
        Registration r = new Registration(path, spec, false, owner, listener);
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            r.lastView = view(r);
            valueEvent(r, r.lastView, events);
            if (!once) registrations.add(r);
            else events.add(deactivate(r));
            post(events);
        }
    }

    /** Adds a child listener; it first gets childAdded for every current child in order. */
    public void addChildListener(String path, QuerySpec spec, Object owner, Listener listener) {
        Registration r = new Registration(path, spec, true, owner, listener);
        List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            r.lastView = view(r);
            childEvents(r, new LinkedHashMap<String, Object>(), asChildren(r.lastView), events);
            registrations.add(r);
            post(events);
        }
    }

    /** Removes every registration of owner at this path; its queued events are not delivered. */
    public void removeListener(String path, Object owner) {
        synchronized (lock) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.owner == owner && r.path.equals(path)) {
                    r.active = false;
                    it.remove();
                }
            }
        }
    }

    private static Runnable deactivate(final Registration r) {
        return new Runnable() {
            @Override
            public void run() {
                r.active = false;
            }
        };
    }

    private void raiseEvents() {
        List<Runnable> events = new ArrayList<>();
        for (Registration r : registrations) {
            Object view = view(r);
            if (Objects.equals(view, r.lastView)) continue;
            if (r.child) childEvents(r, asChildren(r.lastView), asChildren(view), events);
            else valueEvent(r, view, events);
            r.lastView = view;
        }
        post(events);
    }

    /** The data a registration sees: the node itself, or its children ordered and limited by the query. */
    private Object view(Registration r) {
        Object node = Values.childAt(root, r.path);
        if (r.child && !(node instanceof Map)) return null;
        if (r.spec.isDefault() || !(node instanceof Map)) return r.spec.isDefault() ? node : null;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (r.spec.orderByChild != null) {
            final String by = r.spec.orderByChild;
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(Values.childAt(a.getValue(), by), Values.childAt(b.getValue(), by));
                    return c != 0 ? c : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        int from = 0;
        int to = entries.size();
        if (r.spec.limit > 0 && r.spec.limit < entries.size()) {
            if (r.spec.fromLast) from = to - r.spec.limit;
            else to = r.spec.limit;
        }
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries.subList(from, to)) view.put(e.getKey(), e.getValue());
        return view.isEmpty() ? null : view;
    }

    /** Order of child values: absent, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asChildren(Object view) {
        return view instanceof Map ? (Map<String, Object>) view : new LinkedHashMap<String, Object>();
    }

    private static void valueEvent(final Registration r, final Object view, List<Runnable> events) {
        events.add(new Runnable() {
            @Override
            public void run() {
                if (r.active) r.listener.value(r.path, view);
            }
        });
    }

    /** Events in the order removed, added, moved, changed, each with the key of the child before it. */
    private static void childEvents(final Registration r, Map<String, Object> before, Map<String, Object> after,
                                    List<Runnable> events) {
        List<String> oldKeys = new ArrayList<>(before.keySet());
        List<String> newKeys = new ArrayList<>(after.keySet());
        for (final Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) r.listener.childRemoved(child(r.path, e.getKey()), e.getValue());
                    }
                });
            }
        }
        List<Runnable> changed = new ArrayList<>();
        for (int i = 0; i < newKeys.size(); i++) {
            final String key = newKeys.get(i);
            final Object data = after.get(key);
            final String prev = i == 0 ? null : newKeys.get(i - 1);
            final String childPath = child(r.path, key);
            if (!before.containsKey(key)) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) r.listener.childAdded(childPath, data, prev);
                    }
                });
            } else if (!Objects.equals(before.get(key), data)) {
                int oldIndex = oldKeys.indexOf(key);
                String oldPrev = oldIndex == 0 ? null : oldKeys.get(oldIndex - 1);
                if (r.spec.orderByChild != null && !Objects.equals(oldPrev, prev)) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (r.active) r.listener.childMoved(childPath, data, prev);
                        }
                    });
                }
                changed.add(new Runnable() {
                    @Override
                    public void run() {
                        if (r.active) r.listener.childChanged(childPath, data, prev);
                    }
                });
            }
        }
        events.addAll(changed);
    }

    private static void post(final List<Runnable> events) {
        if (events.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) event.run();
            }
        });
    }

}
