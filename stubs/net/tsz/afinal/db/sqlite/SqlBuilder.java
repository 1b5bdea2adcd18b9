// Stand-in for the afinal library (net.tsz.afinal): builds the SQL FinalDb runs for a model class
// (see TableInfo for the mapping). Where clauses are SQL text given by the caller and are used as given.
package net.tsz.afinal.db.sqlite;

import net.tsz.afinal.db.table.KeyValue;
import net.tsz.afinal.db.table.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {

    /** CREATE TABLE IF NOT EXISTS for the class, so running it on an existing table does nothing. */
    public static String getCreatTableSQL(Class<?> clazz) {
        return TableInfo.get(clazz).createTableSql();
    }

    /** DELETE of the rows matching the where clause; all rows when it is empty. */
    public static String buildDeleteSql(Class<?> clazz, String strWhere) {
        return "DELETE FROM " + TableInfo.get(clazz).tableName + where(strWhere);
    }

    /**
     * Column values of an insert: every column (null values too, so the list is the same for every
     * object of a class), the key only when SQLite does not generate it.
     */
    public static List<KeyValue> getSaveKeyValueListByEntity(Object entity) {
        TableInfo t = TableInfo.get(entity.getClass());
        List<KeyValue> list = new ArrayList<KeyValue>();
        if (t.id != null && !t.autoId) {
            list.add(new KeyValue(t.id.getName(), TableInfo.dbValue(t.id, entity)));
        }
        for (Field f : t.columns) {
            // Null values are kept, so an insert writes NULL to that column. afinal leaves a null
            // field out of the insert, or uses its default value when one is set.
            list.add(new KeyValue(f.getName(), TableInfo.dbValue(f, entity)));
        }
        return list;
    }

    /** INSERT with '?' placeholders in the order of getSaveKeyValueListByEntity. */
    public static SqlInfo buildInsertSql(Object entity) {
        List<KeyValue> kvs = getSaveKeyValueListByEntity(entity);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (KeyValue kv : kvs) {
            if (cols.length() > 0) {
                cols.append(',');
                marks.append(',');
            }
            cols.append('"').append(kv.getKey()).append('"');
            marks.append('?');
            args.add(kv.getValue());
        }
        String table = TableInfo.get(entity.getClass()).tableName;
        String sql = kvs.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
                : "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
        return new SqlInfo(sql, args);
    }

    /**
     * UPDATE of the non-null columns (the key is never changed) of the rows matching the where
     * clause; null when there is nothing to set.
     */
    public static SqlInfo buildUpdateSql(Object entity, String strWhere, Object... whereArgs) {
        TableInfo t = TableInfo.get(entity.getClass());
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Field f : t.columns) {
            Object v = TableInfo.dbValue(f, entity);
            if (v == null) {
                continue;
            }
            if (set.length() > 0) {
                set.append(',');
            }
            set.append('"').append(f.getName()).append("\"=?");
            args.add(v);
        }
        if (args.isEmpty()) {
            return null;
        }
        for (Object a : whereArgs) {
            args.add(a);
        }
        return new SqlInfo("UPDATE " + t.tableName + " SET " + set + where(strWhere), args);
    }

    /** SELECT of the rows matching the where clause, in the given ORDER BY text (both may be empty). */
    public static String buildSelectSql(Class<?> clazz, String strWhere, String orderBy) {
        String sql = "SELECT * FROM " + TableInfo.get(clazz).tableName + where(strWhere);
        return orderBy == null || orderBy.trim().length() == 0 ? sql : sql + " ORDER BY " + orderBy;
    }

    private static String where(String strWhere) {
        return strWhere == null || strWhere.trim().length() == 0 ? "" : " WHERE " + strWhere;
    }
}
