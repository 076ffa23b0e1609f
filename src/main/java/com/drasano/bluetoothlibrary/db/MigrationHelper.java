/*
 * Rebuilds each given DAO's table while keeping its rows. The old table is renamed to a _TEMP
 * copy, and the DAO's static createTable makes the new one. The columns both versions share are
 * copied across, and then the copy is dropped. A table that does not exist yet is only created.
 */
package com.drasano.bluetoothlibrary.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each DAO's rows across a schema change: the table is copied out, recreated with the DAO's
 * own create statement, and the columns both schemas have are copied back.
 */
class MigrationHelper {

    static void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(db, daoClass);
            String table = "\"" + config.tablename + "\"";
            String tempTable = "\"" + config.tablename + "_TEMP\"";
            List<String> oldColumns = columnsOf(db, table);
            if (oldColumns.isEmpty()) {
                createTable(db, daoClass);
                continue;
            }
            // Clears a _TEMP table left by an earlier interrupted run, which would otherwise make
            // the rename fail.
            db.execSQL("DROP TABLE IF EXISTS " + tempTable);
            db.execSQL("ALTER TABLE " + table + " RENAME TO " + tempTable);
            createTable(db, daoClass);
            List<String> kept = new ArrayList<>();
            // Example: an old table with KEY, CARD_NO and CARD_TIME, against the current four
            // columns, copies those three and leaves MAC NULL; an old column the DAO no longer has
            // is lost with its data.
            for (String column : config.allColumns) {
                if (oldColumns.contains(column)) {
                    kept.add("\"" + column + "\"");
                }
            }
            // With no shared column the new table stays empty.
            if (!kept.isEmpty()) {
                String columns = String.join(",", kept);
                db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + columns + " FROM " + tempTable);
            }
            db.execSQL("DROP TABLE " + tempTable);
        }
    }

    /**
     * The table's column names, none when it does not exist.
     */
    private static List<String> columnsOf(Database db, String table) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            List<String> columns = new ArrayList<>();
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            return columns;
        } finally {
            cursor.close();
        }
    }

    private static void createTable(Database db, Class<? extends AbstractDao<?, ?>> daoClass) {
        try {
            // Needs a public static createTable(Database, boolean) on the DAO class; any
            // reflection failure, including an exception thrown inside createTable, becomes a
            // DaoException.
            daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
        } catch (ReflectiveOperationException e) {
            throw new DaoException("Cannot create the table of " + daoClass.getSimpleName() + ": " + e);
        }
    }
}
