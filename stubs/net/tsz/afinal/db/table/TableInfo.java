// Stand-in for the afinal library (net.tsz.afinal): how FinalDb maps a model class to a SQLite table.
// Table name = class name with '.' replaced by '_'; key = the field named id or _id (integer autoincrement
// for int/long/short types); columns = the other non-static fields of simple types not marked @Transient.
package net.tsz.afinal.db.table;

import android.database.Cursor;

import net.tsz.afinal.annotation.sqlite.Transient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<Class<?>, TableInfo>();

    public final Class<?> type;
    public final String tableName;
    /** The key field, or null when the class has none. */
    public final Field id;
    /** True when SQLite generates the key (integer key). */
    public final boolean autoId;
    /** Every column except the key, in declaration order. */
    public final List<Field> columns = new ArrayList<Field>();
    private final Map<String, Field> byName = new HashMap<String, Field>();

    public static TableInfo get(Class<?> type) {
        TableInfo t = CACHE.get(type);
        if (t == null) {
            t = new TableInfo(type);
            CACHE.put(type, t);
        }
        return t;
    }

    private TableInfo(Class<?> type) {
        this.type = type;
        // The name always comes from the class name here; afinal also honours the name given by a
        // @Table annotation.
        this.tableName = type.getName().replace('.', '_');
        Field key = null;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String name = f.getName().toLowerCase();
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)
                        || sqlType(f.getType()) == null || byName.containsKey(name)) {
                    continue;
                }
                f.setAccessible(true);
                byName.put(name, f);
                // Only a field named id or _id becomes the key here; afinal also takes a field
                // marked with its @Id annotation.
                if (key == null && (name.equals("id") || name.equals("_id"))) {
                    key = f;
                } else {
                    columns.add(f);
                }
            }
        }
        // A class without a key gets a null id here and no error, where afinal throws a
        // DbException.
        this.id = key;
        Class<?> k = key == null ? null : key.getType();
        this.autoId = k == int.class || k == Integer.class || k == long.class || k == Long.class
                || k == short.class || k == Short.class;
    }

    /** SQLite column type of a field type, or null when the type is not stored. */
    public static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
                || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return null;
    }

    /** All stored fields, key first. */
    public List<Field> allFields() {
        List<Field> all = new ArrayList<Field>();
        if (id != null) {
            all.add(id);
        }
        all.addAll(columns);
        return all;
    }

    public String createTableSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        boolean first = true;
        if (id != null) {
            sb.append('"').append(id.getName()).append("\" ")
                    .append(autoId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(id.getType()) + " PRIMARY KEY");
            first = false;
        }
        for (Field f : columns) {
            if (!first) {
                sb.append(", ");
            }
            sb.append('"').append(f.getName()).append("\" ").append(sqlType(f.getType()));
            first = false;
        }
        return sb.append(')').toString();
    }

    /** The value of a field as written to the database (boolean as 1/0, Date as milliseconds). */
    public static Object dbValue(Field f, Object entity) {
        try {
            Object v = f.get(entity);
            if (v instanceof Boolean) {
                return ((Boolean) v) ? 1 : 0;
            }
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            if (v instanceof Character) {
                return v.toString();
            }
            return v;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a generated key on the entity. */
    public void setId(Object entity, long rowId) {
        try {
            Class<?> k = id.getType();
            if (k == int.class || k == Integer.class) {
                id.set(entity, (int) rowId);
            } else if (k == short.class || k == Short.class) {
                id.set(entity, (short) rowId);
            } else {
                id.set(entity, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new entity filled from the cursor's current row; columns the class lacks are ignored. */
    public <T> T fromCursor(Class<T> clazz, Cursor c) {
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (int i = 0; i < c.getColumnCount(); i++) {
                Field f = byName.get(c.getColumnName(i).toLowerCase());
                if (f == null) {
                    continue;
                }
                Class<?> t = f.getType();
                if (c.isNull(i)) {
                    if (!t.isPrimitive()) {
                        f.set(entity, null);
                    }
                } else if (t == String.class) {
                    f.set(entity, c.getString(i));
                } else if (t == int.class || t == Integer.class) {
                    f.set(entity, c.getInt(i));
                } else if (t == long.class || t == Long.class) {
                    f.set(entity, c.getLong(i));
                } else if (t == short.class || t == Short.class) {
                    f.set(entity, c.getShort(i));
                } else if (t == byte.class || t == Byte.class) {
                    f.set(entity, (byte) c.getInt(i));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(entity, c.getInt(i) != 0);
                } else if (t == float.class || t == Float.class) {
                    f.set(entity, c.getFloat(i));
                } else if (t == double.class || t == Double.class) {
                    f.set(entity, c.getDouble(i));
                } else if (t == Date.class) {
                    f.set(entity, new Date(c.getLong(i)));
                } else if (t == char.class || t == Character.class) {
                    String s = c.getString(i);
                    if (s.length() > 0) {
                        f.set(entity, s.charAt(0));
                    }
                }
            }
            return entity;
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + clazz.getName() + " from " + tableName, e);
        }
    }
}
