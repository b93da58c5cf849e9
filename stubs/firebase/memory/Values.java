// Stand-in (not the Firebase SDK): value conversions for the in-memory database that replaces the
// Firebase realtime database server, which cannot be reached here. Written from what the app's
// callers store and read: maps, lists, strings, numbers, booleans and plain objects.
package firebase.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stored values are immutable: a node is a TreeMap in key order (never changed once stored), a
 * leaf is a String, Long, Double or Boolean, and null means absent. Lists are stored as maps keyed
 * "0", "1", ...
 */
public final class Values {

    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    public static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private Values() {
    }

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        if (!key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0")) return null;
        long v = Long.parseLong(key);
        return v < Integer.MIN_VALUE || v > Integer.MAX_VALUE ? null : (int) v;
    }

    public static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    /** The stored data at a relative path below data, or null. */
    public static Object childAt(Object data, String path) {
        for (String s : MemoryDatabase.segments(MemoryDatabase.child("", path))) {
            if (!(data instanceof Map)) return null;
            data = ((Map<?, ?>) data).get(s);
        }
        return data;
    }

    /** Turns an app value into the stored form; ServerValue.TIMESTAMP becomes the time now. */
    public static Object normalize(Object value, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character || value instanceof Enum) return value instanceof Enum ? ((Enum) value).name() : value.toString();
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            TreeMap<String, Object> node = newNode();
            // Keys of any type are turned into strings with String.valueOf in this stub, unlike
            // the Firebase SDK, which throws for maps whose keys are not strings.
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Arrays are stored like lists, as index-keyed nodes, in this stub, unlike the Firebase
        // SDK, which throws when asked to serialize an array.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) list.addAll((Collection<?>) value);
            else for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            TreeMap<String, Object> node = newNode();
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i), now);
                if (child != null) node.put(String.valueOf(i), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Plain object: its public getters and public fields become the children.
        TreeMap<String, Object> node = newNode();
        for (Method m : value.getClass().getMethods()) {
            String name = getterProperty(m);
            if (name == null) continue;
            try {
                Object child = normalize(m.invoke(value), now);
                if (child != null) node.put(name, child);
            } catch (Exception e) {
                throw new RuntimeException("Could not read property " + name + " of " + value.getClass().getName(), e);
            }
        }
        for (Field f : value.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || node.containsKey(f.getName())) continue;
            try {
                Object child = normalize(f.get(value), now);
                if (child != null) node.put(f.getName(), child);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) return null;
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) return decapitalize(n.substring(3));
        if (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) return decapitalize(n.substring(2));
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** Stored form to what getValue() gives: HashMaps, ArrayLists (for index-keyed nodes) and leaves. */
    public static Object toPlain(Object data) {
        if (!(data instanceof Map)) return data;
        Map<?, ?> node = (Map<?, ?>) data;
        int max = -1;
        boolean array = true;
        for (Object k : node.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * node.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(node.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : node.entrySet()) map.put((String) e.getKey(), toPlain(e.getValue()));
        return map;
    }

    /** Stored form to an instance of the given type (boxed types, String, Map, List, enums, plain objects). */
    @SuppressWarnings("unchecked")
    public static <T> T toClass(Object data, Class<T> cls) {
        return (T) convert(data, cls);
    }

    private static Object convert(Object data, Type type) {
        Class<?> raw = rawClass(type);
        if (data == null) return null;
        if (raw == Object.class) return toPlain(data);
        // A stored number or boolean becomes its text in this stub, unlike the Firebase SDK, which
        // throws when a non-string value is read as a String.
        if (raw == String.class) {
            if (data instanceof Map) throw new RuntimeException("Failed to convert a map to String");
            return String.valueOf(data);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (data instanceof Boolean) return data;
            // A stored string is parsed into a boolean in this stub, unlike the Firebase SDK,
            // which throws for any value that is not a boolean.
            if (data instanceof String) return Boolean.parseBoolean((String) data);
            throw new RuntimeException("Failed to convert " + data + " to boolean");
        }
        if (Number.class.isAssignableFrom(raw) || (raw.isPrimitive() && raw != char.class)) {
            // A stored string is parsed with Double.parseDouble and then narrowed in this stub.
            // The Firebase SDK throws when a string is read as a number.
            Number n;
            if (data instanceof Number) n = (Number) data;
            else if (data instanceof String) n = Double.parseDouble((String) data);
            else throw new RuntimeException("Failed to convert " + data + " to " + raw.getName());
            if (raw == Long.class || raw == long.class) return n.longValue();
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Double.class || raw == double.class) return n.doubleValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
            if (raw == Short.class || raw == short.class) return n.shortValue();
            if (raw == Byte.class || raw == byte.class) return n.byteValue();
            return n;
        }
        if (raw.isEnum()) return enumValue(raw, String.valueOf(data));
        if (Map.class.isAssignableFrom(raw)) {
            if (!(data instanceof Map)) throw new RuntimeException("Failed to convert " + data + " to a map");
            Map<String, Object> map = raw.isInterface() ? new HashMap<String, Object>() : (Map<String, Object>) instantiate(raw);
            Type valueType = typeArgument(type, 1);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) map.put((String) e.getKey(), convert(e.getValue(), valueType));
            return map;
        }
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            List<Object> items = new ArrayList<>();
            if (!(data instanceof Map)) items.add(data);
            else if (toPlain(data) instanceof List) items = listOfStored(data);
            else items.addAll(((Map<?, ?>) data).values());
            // Array targets are filled element by element in this stub, unlike the Firebase SDK,
            // which does not deserialize into arrays.
            if (raw.isArray()) {
                Object array = Array.newInstance(raw.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) Array.set(array, i, convert(items.get(i), raw.getComponentType()));
                return array;
            }
            Collection<Object> out = raw.isInterface() ? new ArrayList<Object>() : (Collection<Object>) instantiate(raw);
            Type itemType = typeArgument(type, 0);
            for (Object item : items) out.add(convert(item, itemType));
            return out;
        }
        if (!(data instanceof Map)) throw new RuntimeException("Failed to convert " + data + " to " + raw.getName());
        Object bean = instantiate(raw);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) setProperty(bean, (String) e.getKey(), e.getValue());
        return bean;
    }

    /** The stored children of an index-keyed node, in index order, with null for gaps. */
    private static List<Object> listOfStored(Object data) {
        Map<?, ?> node = (Map<?, ?>) data;
        int max = -1;
        for (Object k : node.keySet()) max = Math.max(max, intKey((String) k));
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) list.add(node.get(String.valueOf(i)));
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> raw, String name) {
        return Enum.valueOf((Class) raw, name);
    }

    private static void setProperty(Object bean, String name, Object data) {
        try {
            for (Method m : bean.getClass().getMethods()) {
                if (m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                        && m.getName().startsWith("set") && m.getName().length() > 3
                        && decapitalize(m.getName().substring(3)).equals(name)) {
                    m.invoke(bean, convertForSlot(data, m.getGenericParameterTypes()[0], m.getParameterTypes()[0]));
                    return;
                }
            }
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    if (Modifier.isStatic(f.getModifiers())) return;
                    f.setAccessible(true);
                    Object v = convertForSlot(data, f.getGenericType(), f.getType());
                    if (v != null || !f.getType().isPrimitive()) f.set(bean, v);
                    return;
                } catch (NoSuchFieldException ignored) {
                    // look in the superclass
                }
            }
            // A stored property with no matching setter or field is ignored.
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set property " + name + " of " + bean.getClass().getName(), e);
        }
    }

    private static Object convertForSlot(Object data, Type type, Class<?> raw) {
        Object v = convert(data, type);
        if (v == null && raw.isPrimitive()) return convert(raw == boolean.class ? (Object) false : (Object) 0L, raw);
        return v;
    }

    private static Object instantiate(Class<?> raw) {
        try {
            Constructor<?> c = raw.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Class " + raw.getName() + " needs a constructor without arguments", e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (index < args.length) return args[index];
        }
        return Object.class;
    }
}
