package com.ralnoro.iwawa.iwawastore.utils;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * The app's one database. xUtils keeps one DbManager per DaoConfig, so every call returns the same
 * manager until it is closed.
 */
public class DbHelper {
    private static final String DB_NAME = "iwawastore.db";
    private static final int DB_VERSION = 1;

    private static final DbManager.DaoConfig sDaoConfig = new DbManager.DaoConfig()
            .setDbName(DB_NAME)
            .setDbVersion(DB_VERSION);

    public static DbManager getDbManager() {
        try {
            return x.getDb(sDaoConfig);
        } catch (DbException e) {
            throw new RuntimeException(e);
        }
    }
}
