/*
 * Maps BTBean to the BTBEAN table for greenDAO. Properties sets the column order, and createTable
 * builds the table in that order. bindValues writes an entity's four strings into an insert or
 * update statement, and readEntity builds or refills an entity from a cursor row at the same
 * positions. The key is the entity's own string field, so nothing is taken from the SQLite row id.
 */
package com.drasano.bluetoothlibrary.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "BTBEAN", in the shape greenDAO generates.
 */
public class BTBeanDao extends AbstractDao<BTBean, String> {

    public static final String TABLENAME = "BTBEAN";

    /**
     * Properties of entity BTBean; greenDAO's DaoConfig reads the columns from here.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 must match the column order in createTable, the values array in
         * bindValues and the cursor offsets in readEntity.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property CardNo = new Property(1, String.class, "cardNo", false, "CARD_NO");
        public final static Property CardTime = new Property(2, String.class, "cardTime", false, "CARD_TIME");
        public final static Property Mac = new Property(3, String.class, "mac", false, "MAC");
    }

    public BTBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists, calling this on an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"BTBEAN\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"CARD_NO\" TEXT," + // 1: cardNo
                "\"CARD_TIME\" TEXT," + // 2: cardTime
                "\"MAC\" TEXT);"); // 3: mac
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BTBean entity) {
        // Clearing first makes each null field, left unbound, go in as NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();
        String[] values = {entity.getKey(), entity.getCardNo(), entity.getCardTime(), entity.getMac()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // Statement parameters count from 1, so field i goes to parameter i + 1.
                stmt.bindString(i + 1, values[i]);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BTBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row.
        return cursor.getString(offset + 0);
    }

    @Override
    public BTBean readEntity(Cursor cursor, int offset) {
        // The key is read without a null check because its column is NOT NULL.
        return new BTBean(
                cursor.getString(offset + 0), // key
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cardNo
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cardTime
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // mac
        );
    }

    @Override
    public void readEntity(Cursor cursor, BTBean entity, int offset) {
        entity.setKey(cursor.getString(offset + 0));
        entity.setCardNo(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCardTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMac(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(BTBean entity, long rowId) {
        // Returns the entity's own key; rowId is ignored because the key is a string column, not
        // the row id.
        return entity.getKey();
    }

    @Override
    public String getKey(BTBean entity) {
        return entity != null ? entity.getKey() : null;
    }

    @Override
    public boolean hasKey(BTBean entity) {
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
