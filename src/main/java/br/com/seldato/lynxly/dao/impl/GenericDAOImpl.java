/*
 * Maps model objects to SQLite rows by reflection. The constructor loads the model class by name,
 * and columns() picks its storable fields. Each operation opens the database file, runs its
 * statement and closes it again. recreateTable builds the table from those fields, and values()
 * turns an object into column values for insert and update. read() fills a fresh instance from
 * each cursor row returned by findWhere. The other operations expect the table to exist, and
 * recreateTable is what creates it here.
 */
package br.com.seldato.lynxly.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.constantes.BancoDados;
import br.com.seldato.lynxly.dao.GenericDAO;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a class of the models package (BancoDados.PATH_PACOTE_DOMAIN) in a table named after it.
 * Every non-static field of a plain type (numbers, boolean, String) is a column of the same name;
 * other fields are not stored. Rows are matched on the field id.
 */
public class GenericDAOImpl<T> implements GenericDAO<T> {

    private final Class<T> typeClass;
    private final String table;
    private final Context context;

    /**
     * Uses the application context, so the Application must already have been created.
     */
    public GenericDAOImpl(String simpleClassName) {
        this(simpleClassName, Application.getContext());
    }

    @SuppressWarnings("unchecked")
    public GenericDAOImpl(String simpleClassName, Context context) {
        try {
            // The name is appended to the models package prefix, e.g. "VersaoBanco" loads the
            // class of that name; an unknown name becomes IllegalArgumentException.
            this.typeClass = (Class<T>) Class.forName(BancoDados.PATH_PACOTE_DOMAIN + simpleClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        // The table name is the simple class name, written into the SQL as is.
        this.table = simpleClassName;
        this.context = context;
    }

    /**
     * The database lives in the app's own database folder under BancoDados.FILE_PATH.
     */
    protected SQLiteDatabase open() {
        // Opened and closed around each operation rather than kept open between calls.
        return context.openOrCreateDatabase(BancoDados.FILE_PATH, Context.MODE_PRIVATE, null);
    }

    private List<Field> columns() {
        List<Field> fields = new ArrayList<>();
        // getDeclaredFields gives only the class's own fields, so inherited fields are not stored.
        // setAccessible lets private fields be read and written. Reflection does not promise any
        // field order, which does not matter here since values and reads go by column name.
        for (Field field : typeClass.getDeclaredFields()) {
            Class<?> type = field.getType();
            if (!Modifier.isStatic(field.getModifiers()) && (type.isPrimitive() || type == String.class
                    || Number.class.isAssignableFrom(type) || type == Boolean.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Drops the table if it exists and creates it again from the class's fields.
     */
    public void recreateTable() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
        List<Field> fields = columns();
        for (int i = 0; i < fields.size(); i++) {
            Class<?> type = fields.get(i).getType();
            // For VersaoBanco (long id, int versao) this builds CREATE TABLE VersaoBanco (id
            // INTEGER, versao INTEGER). String maps to TEXT, float and double to REAL, and
            // everything else, boolean included, to INTEGER; no key or constraint is declared.
            String sqlType = type == String.class ? "TEXT"
                    : (type == double.class || type == float.class || type == Double.class || type == Float.class) ? "REAL" : "INTEGER";
            sql.append(i > 0 ? ", " : "").append(fields.get(i).getName()).append(' ').append(sqlType);
        }
        SQLiteDatabase db = open();
        try {
            // Dropping first discards every existing row; both statements run on the same
            // connection before it is closed.
            db.execSQL("DROP TABLE IF EXISTS " + table);
            db.execSQL(sql.append(")").toString());
        } finally {
            db.close();
        }
    }

    private ContentValues values(T object) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns()) {
            Object value = field.get(object);
            if (value == null) {
                values.putNull(field.getName());
            } else if (value instanceof Boolean) {
                // Booleans become 1 or 0, matching the zero / non-zero test in read().
                values.put(field.getName(), (Boolean) value ? 1 : 0);
            } else {
                // Other values are stored as text; SQLite converts numeric text to a number in
                // INTEGER and REAL columns, so an id of 1 is stored as the integer 1.
                values.put(field.getName(), value.toString());
            }
        }
        return values;
    }

    @Override
    public void insert(T object) throws Exception {
        SQLiteDatabase db = open();
        try {
            // insertOrThrow raises SQLException when the insert fails, instead of returning -1.
            db.insertOrThrow(table, null, values(object));
        } finally {
            db.close();
        }
    }

    @Override
    public void update(T object) throws Exception {
        SQLiteDatabase db = open();
        try {
            // The row is matched on the public field id; getField sees public fields only, so a
            // class without one throws NoSuchFieldException. When no row has that id, nothing is
            // changed and nothing is reported.
            db.update(table, values(object), "id = ?", new String[]{String.valueOf(typeClass.getField("id").get(object))});
        } finally {
            db.close();
        }
    }

    @Override
    public List<T> findWhere(String sqlWhere) throws Exception {
        List<T> list = new ArrayList<>();
        SQLiteDatabase db = open();
        try {
            // sqlWhere is used as the raw WHERE clause without arguments; null returns every row.
            Cursor cursor = db.query(table, null, sqlWhere, null, null, null, null);
            try {
                List<Field> fields = columns();
                while (cursor.moveToNext()) {
                    list.add(read(cursor, fields));
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return list;
    }

    private T read(Cursor cursor, List<Field> fields) throws Exception {
        // Needs a public no-argument constructor; newInstance fails otherwise.
        T object = typeClass.newInstance();
        for (Field field : fields) {
            int index = cursor.getColumnIndex(field.getName());
            // A field with no matching column, or with a NULL value, keeps the default the
            // constructor gave it.
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(object, cursor.getString(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(object, cursor.getInt(index) != 0);
            } else if (type == long.class || type == Long.class) {
                field.set(object, cursor.getLong(index));
            } else if (type == int.class || type == Integer.class) {
                field.set(object, cursor.getInt(index));
            } else if (type == double.class || type == Double.class) {
                field.set(object, cursor.getDouble(index));
            } else if (type == float.class || type == Float.class) {
                field.set(object, cursor.getFloat(index));
            }
        }
        return object;
    }
}
