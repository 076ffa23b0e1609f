/*
 * Builds one session's BTBeanDao from the master's config and registers it for BTBean.
 */
package com.drasano.bluetoothlibrary.bean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAO of each entity for one session, in the shape greenDAO generates.
 */
public class DaoSession extends AbstractDaoSession {

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so the identity scope set up below belongs to this session alone and the master's
        // config map stays unchanged.
        DaoConfig btBeanDaoConfig = daoConfigMap.get(BTBeanDao.class).clone();
        btBeanDaoConfig.initIdentityScope(type);

        registerDao(BTBean.class, new BTBeanDao(btBeanDaoConfig, this));
    }
}
