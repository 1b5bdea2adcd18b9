// Stand-in for the afinal library (net.tsz.afinal): FinalDb, a small ORM over android.database.sqlite.
// The database file is context.getDatabasePath(dbName); a table is created on the first use of its class and
// columns the table lacks are added then (see db.table.TableInfo for the mapping).
package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;
import net.tsz.afinal.db.table.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
    private static final String TAG = "FinalDb";
    private static final Map<String, FinalDb> INSTANCES = new HashMap<String, FinalDb>();

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<Class<?>> checkedTables = new HashSet<Class<?>>();

    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private FinalDb(SQLiteDatabase db, boolean debug) {
        this.db = db;
        this.debug = debug;
    }

    /** One instance per database file; the listener is told when the file has an older version. */
    public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
                                              final DbUpdateListener dbUpdateListener) {
        String path = context.getDatabasePath(dbName).getPath();
        FinalDb finalDb = INSTANCES.get(path);
        if (finalDb == null || !finalDb.db.isOpen()) {
            SQLiteOpenHelper helper = new SQLiteOpenHelper(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, dbName, null, dbVersion) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // With no listener, an upgrade here leaves the old tables as they are. afinal
                    // drops all tables in that case.
                    if (dbUpdateListener != null) {
                        dbUpdateListener.onUpgrade(db, oldVersion, newVersion);
                    }
                }
            };
            finalDb = new FinalDb(helper.getWritableDatabase(), isDebug);
            INSTANCES.put(path, finalDb);
        }
        return finalDb;
    }

    public void save(Object entity) {
        TableInfo t = table(entity.getClass());
        SqlInfo sql = SqlBuilder.buildInsertSql(entity);
        log(sql.getSql());
        SQLiteStatement st = db.compileStatement(sql.getSql());
        try {
            Object[] args = sql.getBindArgsAsArray();
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(st, i + 1, args[i]);
            }
            long rowId = st.executeInsert();
            // The generated row id is written back to the entity's id field. In afinal only
            // saveBindId does that, and plain save leaves the entity unchanged.
            if (t.autoId && rowId != -1) {
                t.setId(entity, rowId);
            }
        } finally {
            st.close();
        }
    }

    /** Writes the non-null fields to the row with the entity's key. */
    public void update(Object entity) {
        TableInfo t = table(entity.getClass());
        exec(SqlBuilder.buildUpdateSql(entity, quoted(t.id) + "=?", keyOf(t, entity)));
    }

    /** Writes the non-null fields (never the key) to the rows matching the where clause. */
    public void update(Object entity, String strWhere) {
        table(entity.getClass());
        exec(SqlBuilder.buildUpdateSql(entity, strWhere));
    }

    public void delete(Object entity) {
        TableInfo t = table(entity.getClass());
        String sql = SqlBuilder.buildDeleteSql(entity.getClass(), quoted(t.id) + "=?");
        exec(new SqlInfo(sql, java.util.Collections.singletonList(keyOf(t, entity))));
    }

    public void deleteByWhere(Class<?> clazz, String strWhere) {
        table(clazz);
        String sql = SqlBuilder.buildDeleteSql(clazz, strWhere);
        log(sql);
        db.execSQL(sql);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return query(clazz, null, null);
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return query(clazz, null, orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return query(clazz, strWhere, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        return query(clazz, strWhere, orderBy);
    }

    /** All matching rows as objects; an empty list when none match. */
    private <T> List<T> query(Class<T> clazz, String strWhere, String orderBy) {
        TableInfo t = table(clazz);
        String sql = SqlBuilder.buildSelectSql(clazz, strWhere, orderBy);
        log(sql);
        List<T> list = new ArrayList<T>();
        Cursor c = db.rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                list.add(t.fromCursor(clazz, c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private void exec(SqlInfo sql) {
        if (sql == null) {
            return;
        }
        log(sql.getSql());
        db.execSQL(sql.getSql(), sql.getBindArgsAsArray());
    }

    private static Object keyOf(TableInfo t, Object entity) {
        if (t.id == null) {
            throw new IllegalStateException(t.type.getName() + " has no id field");
        }
        return TableInfo.dbValue(t.id, entity);
    }

    private static String quoted(Field f) {
        return f == null ? "" : "\"" + f.getName() + "\"";
    }

    /** Mapping of the class; creates its table, or adds the columns an existing table lacks, once. */
    private TableInfo table(Class<?> clazz) {
        TableInfo t = TableInfo.get(clazz);
        synchronized (checkedTables) {
            if (checkedTables.contains(clazz)) {
                return t;
            }
            String create = t.createTableSql();
            log(create);
            db.execSQL(create);
            Set<String> present = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + t.tableName + ")", null);
            try {
                int nameIndex = c.getColumnIndex("name");
                while (c.moveToNext()) {
                    present.add(c.getString(nameIndex).toLowerCase());
                }
            } finally {
                c.close();
            }
            // Columns missing from an existing table are added with ALTER TABLE. afinal only
            // creates a table when it is absent and never changes an existing one.
            for (Field f : t.allFields()) {
                if (!present.contains(f.getName().toLowerCase())) {
                    String alter = "ALTER TABLE " + t.tableName + " ADD COLUMN \"" + f.getName() + "\" "
                            + TableInfo.sqlType(f.getType());
                    log(alter);
                    db.execSQL(alter);
                }
            }
            checkedTables.add(clazz);
        }
        return t;
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }
}
