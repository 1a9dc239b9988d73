// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its AAR ships Android-only native libraries):
// the members DataManager and SearchDatabase call, over android.database.sqlite. The passphrase arguments are accepted and
// NOT applied: databases are plain SQLite files. A file that is not one (such as a SQLCipher-encrypted file) fails to open
// with SQLiteException, as a wrong key does, and is left in place.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;

/** A handle on an android.database.sqlite.SQLiteDatabase; android's SQLiteExceptions come out as this package's. */
public class SQLiteDatabase {

	/** The factory type of the signatures; callers pass null. */
	public interface CursorFactory {
	}

	/** Leaves a file SQLite finds unreadable in place, so that the open fails instead of starting an empty database. */
	static final DatabaseErrorHandler KEEP_FILE = new DatabaseErrorHandler() {
		@Override
		public void onCorruption(android.database.sqlite.SQLiteDatabase db) {
		}
	};

	private final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	android.database.sqlite.SQLiteDatabase unwrap() {
		return db;
	}

	/** No native library to load here. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
		SQLiteDatabase database;
		try {
			database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null, KEEP_FILE));
		} catch (android.database.sqlite.SQLiteException e) {
			throw wrap(e);
		}
		if (hook != null) {
			hook.preKey(database);
			hook.postKey(database);
		}
		return database;
	}

	/** Runs a statement as given; SQLCipher's own PRAGMAs (cipher_*, key, rekey) are unknown to SQLite and do nothing. */
	public void rawExecSQL(String sql) {
		execSQL(sql);
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (android.database.sqlite.SQLiteException e) {
			throw wrap(e);
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw wrap(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return db.rawQuery(sql, selectionArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw wrap(e);
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw wrap(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw wrap(e);
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	static SQLiteException wrap(android.database.sqlite.SQLiteException e) {
		return new SQLiteException(e.getMessage(), e);
	}
}
