/*
 * Implements the DataAccess contract on a greenDAO session opened over an encrypted database file.
 * The constructor opens the database through the nested open helper, which runs MigrationHelper
 * for the BTBean table after both creation and upgrade, then creates a session with no identity
 * scope. Each write method takes either one entity or a List. A List is written in one transaction
 * by the DAO of its first element's class. The key, delete-all and read methods look the DAO up
 * from the class they are given.
 */
package com.drasano.bluetoothlibrary.db;

import android.content.Context;

import com.drasano.bluetoothlibrary.bean.BTBeanDao;
import com.drasano.bluetoothlibrary.bean.DaoMaster;
import com.drasano.bluetoothlibrary.bean.DaoSession;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoDataStore implements DataAccess {

    /**
     * File name under which DbOpenHelper creates and opens the database.
     */
    private static final String DB_NAME = "epatrol.db";
    private DaoSession session;

    public DaoDataStore(Context context){
        DbOpenHelper openHelper = new DbOpenHelper(context);
        // Opens the writable database through greenDAO's encrypted path, with the string argument
        // as the key.
        DaoMaster daoMaster = new DaoMaster(openHelper.getEncryptedWritableDb("<db-password>"));
        // With no identity scope, every load builds a fresh entity object rather than returning a
        // cached one.
        session = daoMaster.newSession(IdentityScopeType.None);
    }

    public DaoSession getSession() {
        return session;
    }

    /**
     * The class must be an entity whose DAO is registered with this session.
     */
    public AbstractDao<?, ?> getDao(Class<? extends Object> clazz){
        return session.getDao(clazz);
    }

    /**
     * Returns the new row id only for a single entity; null, an empty List and a written List all
     * return 0.
     */
    @Override
    public long insert2(Object obj) {
        if(null == obj){
            return 0;
        }
        if(obj instanceof List){
            List datas = (List) obj;
            if(datas.isEmpty()){
                return 0;
            }
            // The whole List goes to the DAO of element 0's class, so every element must be that
            // same entity type.
            Object model = datas.get(0);
            AbstractDao dao = getDao(model.getClass());
            dao.insertInTx(datas);
        }else{
            AbstractDao dao = getDao(obj.getClass());
            return dao.insert(obj);
        }
        // List inserts fall through to here, so callers get 0 even though rows were written.
        return 0;
    }

    /**
     * Same dispatch as insert2, but a row that already has the entity's key is overwritten instead
     * of added.
     */
    @Override
    public void insertOrReplace2(Object obj) {
        if(null == obj){
            return;
        }
        if(obj instanceof List){
            List datas = (List) obj;
            if(datas.isEmpty()){
                return;
            }
            Object model = datas.get(0);
            AbstractDao dao = getDao(model.getClass());
            dao.insertOrReplaceInTx(datas);
        }else{
            AbstractDao dao = getDao(obj.getClass());
            dao.insertOrReplace(obj);
        }
    }

    /**
     * Rows are matched by each entity's key; a List is updated in a single transaction.
     */
    @Override
    public void update2(Object obj) {
        if(null == obj){
            return;
        }
        if(obj instanceof List){
            List datas = (List) obj;
            if(datas.isEmpty()){
                return;
            }
            Object model = datas.get(0);
            AbstractDao dao = getDao(model.getClass());
            dao.updateInTx(datas);
        }else{
            AbstractDao dao = getDao(obj.getClass());
            dao.update(obj);
        }
    }

    /**
     * Null and empty List are silently ignored, as in the other write methods.
     */
    @Override
    public void delete2(Object obj) {
        if(null == obj){
            return;
        }
        if(obj instanceof List){
            List datas = (List) obj;
            if(datas.isEmpty()){
                return;
            }
            Object model = datas.get(0);
            AbstractDao dao = getDao(model.getClass());
            dao.deleteInTx(datas);
        }else{
            AbstractDao dao = getDao(obj.getClass());
            dao.delete(obj);
        }
    }

    /**
     * The key is passed as a String, so this suits entities whose DAO key type is String.
     */
    @Override
    public void deleteByKey2(Class<?> clazz, String key) {
        AbstractDao dao = getDao(clazz);
        dao.deleteByKey(key);
    }

    @Override
    public void deleteAll2(Class<?> clazz) {
        AbstractDao dao = getDao(clazz);
        dao.deleteAll();
    }

    /**
     * Unchecked cast to a String-keyed DAO; greenDAO returns null when no row has that key.
     */
    @Override
    public <T> T load2(Class<T> entityClass, String key) {
        AbstractDao<T, String> dao = (AbstractDao<T, String>) getDao(entityClass);
        return dao.load(key);
    }

    /**
     * where is the WHERE part of the query, with selectionArg binding its placeholders in order.
     */
    @Override
    public <T> List<T> queryRaw2(Class<T> entityClass, String where, String... selectionArg) {
        AbstractDao<T, ?> dao = (AbstractDao<T, ?>) getDao(entityClass);
        return dao.queryRaw(where, selectionArg);
    }

    @Override
    public <T> List<T> loadAll2(Class<T> entityClass) {
        AbstractDao<T, ?> dao = (AbstractDao<T, ?>) getDao(entityClass);
        return dao.loadAll();
    }

    /**
     * Only OpenHelper subclass here; the constructor opens the database with it.
     */
    static class DbOpenHelper extends DaoMaster.OpenHelper{

        public DbOpenHelper(Context context) {
            super(context, DB_NAME);
        }

        @Override
        public void onCreate(Database db) {
            super.onCreate(db);
            // Runs the migration after the base class has created the schema, so both paths end
            // with the same MigrationHelper step.
            MigrationHelper.migrate(db, BTBeanDao.class);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            super.onUpgrade(db, oldVersion, newVersion);
            // After the base upgrade handling, the BTBean table goes through the same migration as
            // on creation.
            MigrationHelper.migrate(db, BTBeanDao.class);
        }
    }

}
