package com.telreto.dao;

import android.content.Context;

import com.telreto.bean.DbApp;
import com.telreto.util.StringUtils;

import java.util.List;

public class DbAppDao extends BaseDao{

	public DbAppDao(Context context){
		super(context);
	}

	// 转义单引号，防止拼接到 where 子句时产生 SQL 注入
	private static String quote(String value) {
		// "it's" becomes "it''s"; null is passed through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	public DbApp findAppByPackageName(String packageName) {

		// Returns the first row when several share the package name, and null when none does. A
		// null name becomes the text 'null', not SQL NULL.
		String where = "packageName = '" + quote(packageName) + "'";
		List<DbApp> list = db.findAllByWhere(DbApp.class, where);

		if (list != null && list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	public void deleAllByPackageName(String packageName) {
		// Every row with this package name is removed, one delete per row.
		String where = "packageName = '" + quote(packageName) + "'";
		List<DbApp> list = db.findAllByWhere(DbApp.class, where);

		for (DbApp dbapp : list) {
			db.delete(dbapp);
		}
	}

	public DbApp findAppById(String id) {
		// A null or empty id returns null without querying.
		if (StringUtils.isEmpty(id)) {
			return null;
		}

		return db.findById(id, DbApp.class);
	}

	public DbApp findAppsByURL(String url) {
		if (StringUtils.isEmpty(url)) {
			return null;
		}

		String where = "fileURL = '" + quote(url) + "'";
		List<DbApp> list = db.findAllByWhere(DbApp.class, where);

		if (list != null && list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	public List<DbApp> findAllApps() {
		return db.findAll(DbApp.class);
	}

}
