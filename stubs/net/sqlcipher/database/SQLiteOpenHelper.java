// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its AAR ships Android-only native libraries):
// the members DataManager and SearchDatabase call, over android.database.sqlite. The passphrase arguments are accepted and
// NOT applied: databases are plain SQLite files. A file that is not one (such as a SQLCipher-encrypted file) fails to open
// with SQLiteException, as a wrong key does, and is left in place.
package net.sqlcipher.database;

import android.content.Context;

/** Creates, upgrades and opens the database through android's SQLiteOpenHelper, handing the subclass this package's handle. */
public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase handle;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version, SQLiteDatabase.KEEP_FILE) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(handle(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(handle(db), oldVersion, newVersion);
			}
		};
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		try {
			return handle(helper.getWritableDatabase());
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteDatabase.wrap(e);
		}
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		try {
			return handle(helper.getReadableDatabase());
		} catch (android.database.sqlite.SQLiteException e) {
			throw SQLiteDatabase.wrap(e);
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	private SQLiteDatabase handle(android.database.sqlite.SQLiteDatabase db) {
		if (handle == null || handle.unwrap() != db) {
			handle = new SQLiteDatabase(db);
		}
		return handle;
	}
}
