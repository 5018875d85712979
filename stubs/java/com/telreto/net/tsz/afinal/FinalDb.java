// Stand-in for afinal's FinalDb (the afinal library is not served by any registry):
// stores objects in the app's SQLite database "afinal.db", a table per class (its simple
// name) and a column per field (its own name) of type String, int, long, boolean or Date;
// the field "id" is the primary key.
package com.telreto.net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telreto.net.tsz.afinal.exception.AfinalException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {
	private static final String DB_NAME = "afinal.db";
	private static final String ID = "id";

	private static FinalDb instance;

	private final Context context;
	private final SQLiteOpenHelper helper;
	private final Set<String> createdTables = new HashSet<String>();

	private FinalDb(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// tables are created on first use of their class
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * The database of the application; every call in the same application
	 * gives the same instance.
	 */
	public static synchronized FinalDb create(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new FinalDb(app);
		}
		return instance;
	}

	public void save(Object entity) {
		SQLiteDatabase db = table(entity.getClass());
		db.insert(entity.getClass().getSimpleName(), null, toValues(entity));
	}

	/**
	 * Updates the row whose id is the entity's id.
	 */
	public void update(Object entity) {
		SQLiteDatabase db = table(entity.getClass());
		db.update(entity.getClass().getSimpleName(), toValues(entity), ID + " = ?",
				new String[] { idOf(entity) });
	}

	/**
	 * Deletes the row whose id is the entity's id.
	 */
	public void delete(Object entity) {
		SQLiteDatabase db = table(entity.getClass());
		db.delete(entity.getClass().getSimpleName(), ID + " = ?",
				new String[] { idOf(entity) });
	}

	/**
	 * @return the object with this id, or null
	 */
	public <T> T findById(Object id, Class<T> clazz) {
		List<T> list = query(clazz, ID + " = ?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return query(clazz, null, null);
	}

	/**
	 * @param where
	 *            an SQL condition on the columns, used as given
	 */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		return query(clazz, where, null);
	}

	private <T> List<T> query(Class<T> clazz, String where, String[] args) {
		SQLiteDatabase db = table(clazz);
		List<Field> fields = columns(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(clazz.getSimpleName(), null, where, args, null, null, null);
		try {
			while (cursor.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0 && !cursor.isNull(index)) {
						field.set(entity, read(cursor, index, field.getType()));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new AfinalException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The database, with the class's table created if it was missing.
	 */
	private synchronized SQLiteDatabase table(Class<?> clazz) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String name = clazz.getSimpleName();
		if (!createdTables.contains(name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			sql.append(name).append(" (");
			List<Field> fields = columns(clazz);
			for (int i = 0; i < fields.size(); i++) {
				Field field = fields.get(i);
				if (i > 0) {
					sql.append(", ");
				}
				sql.append(field.getName()).append(' ')
						.append(field.getType() == String.class ? "TEXT" : "INTEGER");
				if (ID.equals(field.getName())) {
					sql.append(" PRIMARY KEY");
				}
			}
			sql.append(')');
			db.execSQL(sql.toString());
			createdTables.add(name);
		}
		return db;
	}

	/**
	 * The declared, non-static, non-transient fields of a stored type.
	 */
	private static List<Field> columns(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			Class<?> type = field.getType();
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
				continue;
			}
			if (type == String.class || type == int.class || type == long.class
					|| type == boolean.class || type == Date.class) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static ContentValues toValues(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(entity.getClass())) {
				String name = field.getName();
				Object value = field.get(entity);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof String) {
					values.put(name, (String) value);
				} else if (value instanceof Boolean) {
					values.put(name, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Date) {
					values.put(name, ((Date) value).getTime());
				} else {
					values.put(name, ((Number) value).longValue());
				}
			}
		} catch (IllegalAccessException e) {
			throw new AfinalException(e);
		}
		return values;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(index);
		}
		if (type == int.class) {
			return cursor.getInt(index);
		}
		if (type == long.class) {
			return cursor.getLong(index);
		}
		if (type == boolean.class) {
			return cursor.getInt(index) != 0;
		}
		return new Date(cursor.getLong(index));
	}

	private static String idOf(Object entity) {
		try {
			Field field = entity.getClass().getDeclaredField(ID);
			field.setAccessible(true);
			return String.valueOf(field.get(entity));
		} catch (ReflectiveOperationException e) {
			throw new AfinalException(e);
		}
	}

}
