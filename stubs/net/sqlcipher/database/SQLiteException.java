// Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher; its AAR ships Android-only native libraries):
// the members DataManager and SearchDatabase call, over android.database.sqlite. The passphrase arguments are accepted and
// NOT applied: databases are plain SQLite files. A file that is not one (such as a SQLCipher-encrypted file) fails to open
// with SQLiteException, as a wrong key does, and is left in place.
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

	public SQLiteException(String error, Throwable cause) {
		super(error, cause);
	}
}
