/*
 * Looks up and deletes DbApp records through the db handle inherited from BaseDao. Each where
 * clause is built by quoting a caller's value after escape doubles its single quotes. The tradeId
 * and URL finders return null at once for a null or empty key, and findAppById does the same for a
 * null or empty id.
 */
package com.telreto.dao;

import android.content.Context;

import com.telreto.bean.DbApp;
import com.telreto.util.StringUtils;

import java.util.List;

/**
 * 软件数据库操作
 */
public class DbAppDao extends BaseDao {

    public DbAppDao(Context context) {
        super(context);
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escape(String value) {
        // Doubling each quote keeps a value such as it's inside the literal as 'it''s'; a null
        // argument stays null.
        return value == null ? null : value.replace("'", "''");
    }


    public DbApp findAppByPackageName(String packageName) {
        String selectString = "packageName = '" + escape(packageName)+"'";
        List<DbApp> apps = db.findAllByWhere(DbApp.class, selectString);
        // Several rows can share a package name; only the first in the returned list is used, and
        // a null or empty result gives null.
        if(apps != null && apps.size() > 0){
            return  apps.get(0);
        }
        return null;
    }


    public void deleteAllByPackageName(String packageName) {
        String selectString = "packageName = '" + escape(packageName)+"'";
        List<DbApp> apps = db.findAllByWhere(DbApp.class, selectString);
        // Rows are removed one at a time through db.delete, each found by the same where clause as
        // findAppByPackageName.
        for(DbApp dbApp:apps){
            db.delete(dbApp);
        }
    }

    public DbApp findAppById(String id) {
        if(StringUtils.isEmpty(id)){
            return null;
        }

        // Looks up by primary key, so the id is passed to findById without quoting or escaping.
        return db.findById(id, DbApp.class);
    }

    public DbApp findAppsById(String tradeId) {
        if(StringUtils.isEmpty(tradeId)){
            return null;
        }
        // Matches the tradeId column and returns the first record found.
        String selectString = "tradeId = '" + escape(tradeId)+"'";
        List<DbApp> dbApps = db.findAllByWhere(DbApp.class, selectString);
        if(dbApps != null && dbApps.size() > 0){
            return dbApps.get(0);
        }
        return null;
    }

    public DbApp findAppsByURL(String url) {
        if(StringUtils.isEmpty(url)){
            return null;
        }
        // Compares the stored fileURL exactly, so a URL differing in any character finds nothing.
        String selectString = "fileURL = '" + escape(url)+"'";
        List<DbApp> dbApps = db.findAllByWhere(DbApp.class, selectString);
        if(dbApps != null && dbApps.size() > 0){
            return dbApps.get(0);
        }
        return null;
    }

    public List<DbApp> findAllApps() {
        return  db.findAll(DbApp.class);
    }
}
