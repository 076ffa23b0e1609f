/*
 * Persistence contract for the library: write methods accept one entity or a List of entities, and
 * key, delete-all and read methods take the entity class.
 */
package com.drasano.bluetoothlibrary.db;

import java.util.List;

public interface DataAccess {

    long insert2(Object entity);

    void insertOrReplace2(Object entity);

    void update2(Object entity);

    void delete2(Object entity);

    void deleteByKey2(Class<? extends Object> clazz, String key);

    void deleteAll2(Class<? extends Object> clazz);

    <T> T load2(Class<T> entityClass, String key);

    <T> List<T> queryRaw2(Class<T> entityClass, String where, String ... selectionArg);

    <T> List<T> loadAll2(Class<T> entityClass);

}
