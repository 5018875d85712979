/*
 * Opens a FinalDb from the given context and exposes entity save and update to subclasses.
 */
package com.telreto.dao;

import android.content.Context;

import com.telreto.net.tsz.afinal.FinalDb;

/**
 * 数据库操作基类，子类通过 db 访问应用的数据库
 */
public class BaseDao {

	protected FinalDb db;

	public BaseDao(Context context) {
		db = FinalDb.create(context);
	}

	public void save(Object entity) {
		db.save(entity);
	}

	public void update(Object entity) {
		db.update(entity);
	}
}
