/*
 * Exercises DaoDataStore on Robolectric's SQLite. The first test runs every insert, load, query,
 * update, replace and delete method on BTBean rows, each keyed by card time followed by card
 * number. The second writes a version-1 database file whose table lacks the MAC column, then
 * checks that opening the store keeps that row and accepts new ones.
 */
package com.drasano.bluetoothlibrary.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.drasano.bluetoothlibrary.bean.BTBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DaoDataStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordsMakeARoundTrip() {
        DaoDataStore store = new DaoDataStore(app);
        // Constructing the store is enough to create the epatrol.db file.
        assertTrue(app.getDatabasePath("epatrol.db").exists());
        List<BTBean> records = new ArrayList<>();
        for (int card = 1; card <= 3; card++) {
            // Keys become time plus card, e.g. 20240305140702000002 for the second record.
            records.add(new BTBean("00000" + card, "2024030514070" + card, "C4:BE:84:00:00:01"));
        }
        store.insert2(records);
        // An empty list and a null list are accepted without throwing and add no rows, so the
        // count below is 4.
        store.insert2(new ArrayList<>());
        store.insert2(null);
        assertTrue(store.insert2(new BTBean("000009", "20240305140709", "C4:BE:84:00:00:02")) > 0);
        assertEquals(4, store.loadAll2(BTBean.class).size());

        BTBean second = store.load2(BTBean.class, "20240305140702000002");
        assertEquals("000002", second.getCardNo());
        // The WHERE clause takes ? placeholders bound to the trailing arguments, against the
        // column named MAC.
        List<BTBean> found = store.queryRaw2(BTBean.class, "WHERE MAC = ?", "C4:BE:84:00:00:02");
        assertEquals(1, found.size());
        assertEquals("000009", found.get(0).getCardNo());

        second.setCardNo("0000AA");
        store.update2(second);
        assertEquals("0000AA", store.load2(BTBean.class, "20240305140702000002").getCardNo());
        records.get(0).setMac("C4:BE:84:00:00:03");
        // records still holds the original objects, so this restores card 000002 over the update
        // above and moves the first row to a new MAC.
        store.insertOrReplace2(records);
        assertEquals("000002", store.load2(BTBean.class, "20240305140702000002").getCardNo());
        assertEquals(1, store.queryRaw2(BTBean.class, "WHERE MAC = ?", "C4:BE:84:00:00:03").size());

        // Delete by object finds the row by its key; after removing it and 000009, two rows
        // remain.
        store.delete2(records.get(0));
        assertNull(store.load2(BTBean.class, records.get(0).getKey()));
        store.deleteByKey2(BTBean.class, "20240305140709000009");
        assertEquals(2, store.loadAll2(BTBean.class).size());
        store.delete2(records.subList(1, 2));
        assertEquals(1, store.loadAll2(BTBean.class).size());
        store.deleteAll2(BTBean.class);
        assertTrue(store.loadAll2(BTBean.class).isEmpty());
    }

    @Test
    public void upgradeKeepsRowsOfAnOlderSchema() {
        // Written straight to the file the store opens: version 1, with only KEY, CARD_NO and
        // CARD_TIME.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("epatrol.db"), null);
        old.execSQL("CREATE TABLE \"BTBEAN\" (\"KEY\" TEXT PRIMARY KEY NOT NULL, \"CARD_NO\" TEXT, \"CARD_TIME\" TEXT)");
        old.execSQL("INSERT INTO BTBEAN VALUES (?, ?, ?)", new Object[]{"20240305140709000001", "000001", "20240305140709"});
        old.setVersion(1);
        old.close();

        DaoDataStore store = new DaoDataStore(app);
        BTBean kept = store.load2(BTBean.class, "20240305140709000001");
        assertEquals("000001", kept.getCardNo());
        assertEquals("20240305140709", kept.getCardTime());
        // The old table had no MAC column, so the kept row reads null there.
        assertNull(kept.getMac());
        store.insert2(new BTBean("000002", "20240305140710", "C4:BE:84:00:00:01"));
        assertEquals(2, store.loadAll2(BTBean.class).size());
    }
}
