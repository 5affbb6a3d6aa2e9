/*
 * Opens one SQLite database per logged-in user and maps beans to rows by reflection: a column and
 * a bean field match when their names are equal. values() builds ContentValues from the fields
 * that have a column, save() updates by key columns and inserts when no row matched, and query()
 * fills new beans from a cursor. Every helper goes through getDB(), which switches files when
 * QDLoginInfo reports a different user, so each DAO call reaches the current user's data.
 */
package com.eldanix.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.eldanix.base.QDClient;
import com.eldanix.base.model.QDLoginInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local database shared by all DAOs, one file per logged-in user ("qd_<userId>.db").
 * Columns carry the field names of the beans they store, so rows and beans are copied field by field.
 */
public class QDDBHelper extends SQLiteOpenHelper {
    public static QDDBHelper instance;
    public static String userId;
    /**
     * Column names per table, read once from the schema and then kept; every user's file has the
     * same schema, so the cache holds across user switches.
     */
    public static Map<String, String[]> columns = new HashMap<>();

    /**
     * Run in array order by onCreate on a new file, so each index must come after its table.
     */
    public static final String[] TABLES = {
            "CREATE TABLE qd_message (msgId TEXT PRIMARY KEY, cid TEXT, msgNum INTEGER, type TEXT, ctype INTEGER,"
                    + " direction INTEGER, status INTEGER, isRead INTEGER, fileStatus INTEGER, flag INTEGER,"
                    + " createTime INTEGER, cancelTime INTEGER, senderAccount TEXT, senderName TEXT, senderInfo TEXT,"
                    + " receiverAccount TEXT, receiverName TEXT, groupId TEXT, groupName TEXT, subject TEXT, text TEXT,"
                    + " content TEXT, extData TEXT, extData1 TEXT, fileInfo TEXT, filePath TEXT, thumbPath TEXT,"
                    + " sourceMsgId TEXT, isAtSelf INTEGER)",
            "CREATE INDEX qd_message_time ON qd_message (createTime)",
            "CREATE TABLE qd_session (id TEXT PRIMARY KEY, name TEXT, icon TEXT, type INTEGER, msgType TEXT, subject TEXT,"
                    + " extData TEXT, createTime INTEGER, point INTEGER, isTop INTEGER, isMute INTEGER)",
            "CREATE TABLE qd_group (id TEXT PRIMARY KEY, name TEXT, icon TEXT, owner TEXT, description TEXT, targetInfo TEXT,"
                    + " type INTEGER, flag INTEGER, inviteType INTEGER, isMute INTEGER, isPublic INTEGER, isRequest INTEGER,"
                    + " isRobot INTEGER, userCount INTEGER)",
            "CREATE TABLE qd_group_member (groupId TEXT, account TEXT, name TEXT, nickName TEXT, nameSp TEXT, icon TEXT,"
                    + " role INTEGER, isMute INTEGER, PRIMARY KEY (groupId, account))",
            "CREATE TABLE qd_friend (account TEXT PRIMARY KEY, name TEXT, nickName TEXT, nameSp TEXT, icon TEXT, email TEXT,"
                    + " depInfo TEXT, grade TEXT, orgId TEXT)",
            "CREATE TABLE qd_user (id TEXT PRIMARY KEY, name TEXT, avatar TEXT, deptInfo TEXT, intro TEXT, email TEXT,"
                    + " sex TEXT, secLevel TEXT, status INTEGER, mobile TEXT, title TEXT)",
            // isRead exists only here: an application is unread until the list of applications is opened.
            "CREATE TABLE qd_apply (id TEXT, targetId TEXT, name TEXT, validation TEXT, extData TEXT, type INTEGER,"
                    + " status INTEGER, createTime INTEGER, isRead INTEGER DEFAULT 0)",
            "CREATE TABLE qd_conversation (conversionId TEXT, conversionType INTEGER, isTop INTEGER,"
                    + " noDisturbingStyle INTEGER, background TEXT, PRIMARY KEY (conversionId, conversionType))",
            "CREATE TABLE qd_source_message (chatId TEXT PRIMARY KEY, msgId TEXT, msgType TEXT, senderName TEXT,"
                    + " subject TEXT, text TEXT, content TEXT, extData TEXT, file TEXT)",
            // time (ms) exists only here: the last use, newest first.
            "CREATE TABLE qd_emoji (name TEXT PRIMARY KEY, path TEXT, extData TEXT, type INTEGER, time INTEGER)",
            "CREATE TABLE qd_emots (id TEXT PRIMARY KEY)",
            "CREATE TABLE qd_emots_path (parentId TEXT, icon TEXT, text TEXT)",
            "CREATE TABLE qd_sync_id (groupId TEXT, type INTEGER, syncId TEXT, PRIMARY KEY (groupId, type))",
            "CREATE TABLE qd_cloud_trans (md5 TEXT, name TEXT, size INTEGER, filePath TEXT, rootId TEXT,"
                    + " folderId TEXT, createId TEXT, createName TEXT, createTime INTEGER, direction INTEGER,"
                    + " status INTEGER, chunk INTEGER, PRIMARY KEY (md5, direction))",
            "CREATE TABLE qd_relation (parentId TEXT, type INTEGER, childId TEXT, childName TEXT, childIcon TEXT,"
                    + " childEmail TEXT, childDeptInfo TEXT, childSecLevelInfo TEXT, childCount INTEGER)",
            "CREATE TABLE qd_attendance (id TEXT PRIMARY KEY, name TEXT, gpsStatus INTEGER, wifiStatus INTEGER,"
                    + " gpsList TEXT, wifiList TEXT)",
            "CREATE TABLE qd_punch (id TEXT PRIMARY KEY, groupId TEXT)",
            "CREATE TABLE qd_punch_rule (punchId TEXT, ruleIndex INTEGER, onTime TEXT, offTime TEXT, onPunch INTEGER,"
                    + " offPunch INTEGER, PRIMARY KEY (punchId, ruleIndex))"
    };

    public QDDBHelper(Context context, String name) {
        // Schema version 1 with the default cursor factory; onUpgrade does nothing, so existing
        // files keep the schema they were created with.
        super(context, name, null, 1);
    }

    /**
     * The open database of the current user; it is reopened when another user has logged in.
     */
    public static synchronized SQLiteDatabase getDB() {
        String uid = QDLoginInfo.getInstance().getUserId();
        // TextUtils.equals treats two nulls as equal. A null user id opens a file named
        // qd_null.db, and for user u1 the file is qd_u1.db.
        if (instance == null || !TextUtils.equals(uid, userId)) {
            if (instance != null) {
                // The previous user's helper is closed before the next one is opened, so an
                // SQLiteDatabase still held from the old helper is closed too.
                instance.close();
            }
            userId = uid;
            instance = new QDDBHelper(QDClient.getInstance().getContext(), "qd_" + uid + ".db");
        }
        // getWritableDatabase opens the file lazily and runs onCreate the first time a user's file
        // is created.
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // partly built schema.
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * getDeclaredField sees only fields declared on cls itself, not inherited ones. A missing
     * field yields null so that callers can skip that column.
     */
    public static Field field(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * The field must exist; otherwise field() returns null and this call throws
     * NullPointerException, so every key passed to save must be a real field name.
     */
    public static Object get(Object bean, String name) {
        try {
            return field(bean.getClass(), name).get(bean);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The bean's values for the columns of the table.
     */
    public static ContentValues values(String table, Object bean) {
        String[] names = columns.get(table);
        if (names == null) {
            // LIMIT 0 returns no rows but still reports the column names; this query runs only the
            // first time a table is used.
            Cursor c = getDB().rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            names = c.getColumnNames();
            c.close();
            columns.put(table, names);
        }
        ContentValues values = new ContentValues();
        for (String name : names) {
            // Columns without a matching field are left out, so an update keeps their stored value
            // and an insert uses the column default.
            if (field(bean.getClass(), name) == null) {
                continue;
            }
            Object value = get(bean, name);
            // Every Number is stored as a long, so a float or double would lose its fraction (2.7
            // is stored as 2). A Boolean is not a Number and is stored as the text true or false.
            if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value == null ? null : value.toString());
            }
        }
        return values;
    }

    /**
     * Stores the bean: updates the row with the same key columns, or inserts one. Columns the bean
     * has no field for keep their value.
     */
    public static void save(String table, Object bean, String... keys) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String key : keys) {
            // Builds the key condition. For keys id and type with values "a" and 1, it yields
            // "id=? AND type=?" with args ["a", "1"]. A null value becomes IS NULL and adds no
            // argument, which keeps the args aligned with the placeholders.
            Object value = get(bean, key);
            where.append(where.length() == 0 ? "" : " AND ").append(key).append(value == null ? " IS NULL" : "=?");
            if (value != null) {
                args.add(value.toString());
            }
        }
        ContentValues values = values(table, bean);
        SQLiteDatabase db = getDB();
        // update returns the number of rows changed; 0 means no row has these keys, so the same
        // values are inserted. With no keys the where string is empty and the update reaches every
        // row.
        if (db.update(table, values, where.toString(), args.toArray(new String[0])) == 0) {
            db.insert(table, null, values);
        }
    }

    public static void saveAll(String table, List<?> beans, String... keys) {
        SQLiteDatabase db = getDB();
        // One transaction covers the whole list. Each save on this thread joins it through the
        // same database, so nothing is kept unless every bean saves.
        db.beginTransaction();
        try {
            for (Object bean : beans) {
                save(table, bean, keys);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction without setTransactionSuccessful rolls back, so an exception from any
            // save undoes the earlier saves and then propagates.
            db.endTransaction();
        }
    }

    public static void update(String table, String column, Object value, String where, String... args) {
        ContentValues values = new ContentValues();
        // A value that is not a Number is cast to String, so any other type throws
        // ClassCastException; null stores NULL.
        if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, (String) value);
        }
        // A null where clause updates every row, which QDApplyDao.setApplyRead relies on.
        getDB().update(table, values, where, args);
    }

    public static void delete(String table, String where, String... args) {
        // A null where clause deletes every row.
        getDB().delete(table, where, args);
    }

    /**
     * The rows of the query as beans; each column goes to the bean field of the same name, a later
     * column of the same name overriding an earlier one.
     */
    public static <T> List<T> query(Class<T> cls, String sql, String... args) {
        List<T> list = new ArrayList<>();
        Cursor c = getDB().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // cls needs an accessible no-argument constructor; otherwise the
                // ReflectiveOperationException is rethrown as a RuntimeException.
                T bean = cls.getDeclaredConstructor().newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    Field f = field(cls, c.getColumnName(i));
                    if (f == null) {
                        continue;
                    }
                    Class<?> type = f.getType();
                    // Only String, int and long fields are filled; fields of any other type keep
                    // their default. A NULL column reads as null for a String and as 0 for int and
                    // long.
                    if (type == String.class) {
                        f.set(bean, c.getString(i));
                    } else if (type == int.class) {
                        f.setInt(bean, c.getInt(i));
                    } else if (type == long.class) {
                        f.setLong(bean, c.getLong(i));
                    }
                }
                list.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            // The cursor is closed even when building a bean fails.
            c.close();
        }
        return list;
    }

    public static <T> T queryOne(Class<T> cls, String sql, String... args) {
        List<T> list = query(cls, sql, args);
        // Takes the first row, but query still reads and builds every row the SQL returns.
        return list.isEmpty() ? null : list.get(0);
    }

    public static int count(String sql, String... args) {
        Cursor c = getDB().rawQuery(sql, args);
        try {
            // An empty result gives 0; a COUNT(*) query always returns one row.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }
}
