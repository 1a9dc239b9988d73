/*
 * Keeps the app's local data in one SQLCipher-encrypted SQLite database and hands it out through a
 * single shared instance built by createInstance. The data covers the user login, memberships, the
 * bookshelf of books with their extra parameters, bookmarks, annotations and their texts,
 * enrichments, download tracking and queued analytics. Inserts, updates and deletes run on the
 * caller's thread. Database reads whose results arrive as events run as async tasks: they query in
 * doInBackground and turn the cursor into JSON in onPostExecute. Those results reach callers only
 * as NamedPayload events sent by broadcastEvent to observers added with addObserver, so a caller
 * registers before starting a fetch. Many rows keep a JSON text column named extraParams, which
 * methods parse, merge keys into and write back whole.
 */
package com.tordenex.main;

import app.events.NamedPayload;
import app.util.Analytics;
import app.util.Constants;
import app.util.IntentKeys;
import app.util.StoragePaths;

import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLCipher's SQLiteOpenHelper so onCreate and onUpgrade build and migrate the schema at
 * version 14. Implements StringPairCallback so onPairReceived can write a book's groups value.
 */
public class DataManager extends SQLiteOpenHelper implements StringPairCallback {

	/**
	 * Shared instance, set by createInstance and cleared by clearInstance; getInstance returns it
	 * as it is.
	 */
	private static DataManager instance;
	/**
	 * Annotation array walked by processAnnotation and loadAnnotationTexts across several tasks.
	 * fetchAnnotationListing and fetchBookAnnotations both overwrite it, so a fetch started while
	 * a walk is running replaces the array that walk is reading.
	 */
	private JSONArray pendingAnnotations;
	/**
	 * Last bookshelf task, kept so fetchBookshelf can cancel an unfinished one before starting the
	 * next.
	 */
	private ContextAsyncTask<Void, Void, Void> fetchTask;
	/**
	 * Set by migrateLibraryIsbns to its isbn-to-book-ids map, where each value is a
	 * comma-separated id list; null until that migration runs on this instance.
	 */
	HashMap<String, String> resourceLinkMap = null;
	/**
	 * Context from the constructor. It starts tasks through withContext, drives the Activity check
	 * before analytics events, and is passed to createInstance when beginTransaction finds no
	 * database.
	 */
	private Context context;
	/**
	 * Key for the encrypted database, taken from the Android ID when analytics is enabled and set
	 * to the empty string otherwise.
	 */
	private String password;
	/**
	 * Open database handle used by every query here; it stays null when both open attempts in the
	 * constructor fail.
	 */
	private SQLiteDatabase database;
	/**
	 * Observable that delivers events to observers; created at the end of the constructor.
	 */
	private ChangeNotifier notifier;

	/**
	 * Builds an instance with no context, name or database; the fields stay null, so the query
	 * methods need an instance made by the other constructor.
	 */
	public DataManager() {
		super(null, null, null, -1);

	}

	/**
	 * Returns the string at the key, or the empty string when the key is missing or holds JSON
	 * null. For {"a":null} and key "a" the result is "", the same as for a missing key. A
	 * JSONException from getString is rethrown unchecked through sneakyThrow rather than wrapped.
	 */
	private String getStringOrEmpty(String str , JSONObject json){
		String temp = null;
		try {
			if(json.has(str) && !json.isNull(str)){
				temp = json.getString(str);
			}else{
				temp = "";
			}
		} catch (Throwable temps) {
			throw sneakyThrow(temps);
		}
		return temp;
	}

	/**
	 * Builds the full schema for a new database file. SQLiteOpenHelper calls this once per new
	 * file, and onUpgrade does not run for a file created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// UserInfo columns are read by position in fetchLoginData, 0 userId through 5 accessToken,
		// so new columns belong at the end.
		db.execSQL("create table UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR );");

		db.execSQL("create table Library( bookId VARCHAR primary key , " + "bookTitle NVARCHAR, " + "cover VARCHAR , "
				+ "isbn VARCHAR , " + "author NVARCHAR , " + "expiry VARCHAR, " + "publisher NVARCHAR , " + "description NVARCHAR , " +
				"url VARCHAR , " + "packageDocumentPath VARCHAR, " + "downloadURL VARCHAR , " + "encryptionKey VARCHAR , " +
				"lastReadLocation VARCHAR , " + "groups VARCHAR , " + "extraParams VARCHAR ," + "downloadStatus INTEGER," +
				"opcr_url VARCHAR," + "searchDBDownloadStatus INTEGER," +"copyright NVARCHAR" +" );");

		// id is the primary key. deleted is a soft-delete flag and dirty marks unsynced changes.
		// Type-specific fields live as JSON in extraParams.
		db.execSQL("create table Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR );");

		// Holds an annotation's label, text and url strings as separate rows keyed by annotationId
		// and type. loadAnnotationTexts reads column 1 as type and column 3 as text.
		db.execSQL("create table AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR );");

		// Enrichments has no primary key, so the same id can be stored more than once; lookups
		// such as getEnrichmentSpineAndUrl take the first match.
		db.execSQL("create table Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR , isbn VARCHAR , startRange INTEGER );");

		// One JSON array string per book in parameters. The table has no key; saveBookmark keeps a
		// single row per bookId by updating before it inserts.
		db.execSQL("create table Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN );");

		// fetchDownloads reads columns 0 to 5 of this table by position after its join, so their
		// order matters.
		db.execSQL("create table Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , "
				+ "saveSyncDownloadId INTEGER , searchDownloadId INTEGER , isbn VARCHAR );");

		// fetchAssetDownloadsPending reads these columns by position, 0 bookId through 9 isbn.
		db.execSQL("create table AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR ,"
				+ " status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR , isbn VARCHAR );");

		// Rows with isDirty = 1 are what fetchUploadAnnotations returns. markUploadDirty and
		// markUploadPendingFile put rows into that set, and markUploadSynced takes them out.
		db.execSQL("create table IF NOT EXISTS AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER ,"
				+ " isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR);");

		// fetchRecordingDownloadsPending reads these columns by position, 0 bookId through 5
		// fileId.
		db.execSQL("create table IF NOT EXISTS AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER ,"
				+ " status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR);");

		// The autoincrement keyId is the id handed out by fetchAnalyticsList and
		// fetchQuizAnalyticsList and passed back to deleteAnalyticsData.
		db.execSQL("create table AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR);");

		// One row per membership type; saveMembership updates rows by type.
		db.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , " +
				"expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");

		// fetchOp1Books reads these columns by position, with 5 as extraParams and 6 as type.
		db.execSQL("create table OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR );");

		// insertResourceLinkMap replaces a book's rows here; getResourceLinkPair and
		// getBookIdForLinkedResource read them back.
		db.execSQL("create table resourceIdMap( resourceId VARCHAR  , bookId NVARCHAR, type VARCHAR , linkedResourceId VARCHAR ,extraParams VARCHAR );");

		// fetchFilteredToc uses only the first row it finds for a book.
		db.execSQL("create table filteredTOCData( bookId VARCHAR, id NVARCHAR, data NVARCHAR, extraParams VARCHAR );");

		// A context that is not an Activity makes this cast throw, and the catch then skips the
		// creation event.
		try {
			Activity activity = (Activity) context;

			Analytics.sendEvent("Database", "Database Creation");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one migration per version step, from oldVersion+1 up to newVersion. Going from 10 to 14
	 * runs cases 11, 12, 13 and 14 in that order. Versions with no case, such as 7 through 10, do
	 * nothing, and case 6 runs only when oldVersion is below 6. A step that throws sends a failure
	 * event where possible and breaks out of the loop, so later steps are skipped while onUpgrade
	 * still returns normally.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion+1; i <= newVersion; i++) {
			try {
				switch (i) {
					case 11:
						upgradeToVersion11(db);
						break;
					case 12:
						addIsbnColumns(db);
						break;
					case 13:
						migrateEnrichmentsStartRange(db);
						break;
					case 14:
						createResourceIdMapTable(db);
						break;
					case 6:
						addLibraryCopyright(db);
						break;
					default:
						break;
				}
				// The event is sent only from an Activity context; other contexts skip it and the
				// loop continues with the next step.
				if (context instanceof Activity) {
					Analytics.sendEvent("Database", "Database Upgrade");
				}
			} catch (Exception e) {
				// Same Activity check by cast as in onCreate; when the cast throws, only the
				// original upgrade exception is printed.
				try {
					Activity activity = (Activity) context;
					Analytics.sendEvent("Database", "Database Upgrade Failed");

				} catch (Exception e1) {
					e.printStackTrace();
				}

				break;
			}
		}

	}
	/**
	 * Adds the Membership table when it is missing, then starts the async fill of default keys
	 * into each Library row's extraParams. That fill finishes in a task after this method returns.
	 */
	private void upgradeToVersion11(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , "
				+ "expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER);");
		try {
			migrateExtraParams(db);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds isbn to the three tables that are later read and deleted by isbn, then fills those
	 * columns from the Library books that share each isbn. The ALTER statements run first because
	 * migrateLibraryIsbns updates the new columns.
	 */
	private void addIsbnColumns(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Enrichments ADD isbn VARCHAR ;");
		db.execSQL("ALTER TABLE AssetDownload ADD isbn VARCHAR ;");
		db.execSQL("ALTER TABLE Download ADD isbn VARCHAR ;");
		migrateLibraryIsbns(db);

	}

	private void addLibraryCopyright(SQLiteDatabase db) {
		Log.d("reader","onUpgrade::6");
		db.execSQL("ALTER TABLE Library ADD copyright VARCHAR ;");
	}
	/**
	 * Empties Enrichments before adding startRange, so no earlier row remains with the new column
	 * unset. A failed delete is only printed, and the column is still added.
	 */
	private void migrateEnrichmentsStartRange(SQLiteDatabase db) {
		try {
			db.delete("Enrichments", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.execSQL("ALTER TABLE Enrichments ADD startRange INTEGER ;");

	}

	/**
	 * Plain create with no IF NOT EXISTS, so it throws when the table already exists; onUpgrade
	 * turns that into a failure event and stops.
	 */
	private void createResourceIdMapTable(SQLiteDatabase database) {
		database.execSQL("create table resourceIdMap( resourceId VARCHAR  , bookId NVARCHAR, type VARCHAR , linkedResourceId VARCHAR ,extraParams VARCHAR );");

	}

	/**
	 * Opens or creates the encrypted database at databaseName with schema version 14, running
	 * onCreate or onUpgrade as needed. Both getWritableDatabase and getReadableDatabase are called
	 * with the key, and the readable handle is the one kept. When the first open throws,
	 * openEncryptedDatabase converts the file's format in place and the helper opens are retried.
	 */
	public DataManager(Context context, String databaseName) {
		super(context, databaseName, null, 14);
		this.context = context;
		// AppUtils is set up first because getAndroidId is read from its instance just below.
		AppUtils.createInstance();
		if (AppConstants2.analyticsEnabled) {
			password = AppUtils.getInstance().getAndroidId(context);
		} else
		{
			password = "";
		}
		try {
			database = this.getWritableDatabase(password);
			database = this.getReadableDatabase(password);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The direct open runs cipher_migrate on the file, and the helper opens that
				// follow open the converted file.
				database = openEncryptedDatabase(databaseName,  password);
				database = this.getWritableDatabase(password);
				database = this.getReadableDatabase(password);
			} catch (Exception e2) {
				// If both attempts fail, database stays null, and only an analytics event
				// (Activity contexts only) records it. createInstance treats a null database as a
				// reason to build a new instance.
				try {
					Activity activity = (Activity) context;

					Analytics.sendEvent("Database", "Database Decryption Failed");

				} catch (Exception e3) {
				}
			}

		}
		// The notifier is created even when the database failed to open, so addObserver and
		// broadcastEvent still work on such an instance.
		notifier = new ChangeNotifier();
	}


	private SQLiteDatabase openEncryptedDatabase(String databaseFile,String password){
		return SQLiteDatabase.openOrCreateDatabase(databaseFile,  password, null, new SQLiteDatabaseHook() {
			@Override
			public void preKey(SQLiteDatabase database) {
			}

			@Override
			public void postKey(SQLiteDatabase database) {
				database.rawExecSQL("PRAGMA cipher_migrate;");
			}
		});
	}

	/**
	 * Null until createInstance has run.
	 */
	public static DataManager getInstance() {
		return instance;
	}

	/**
	 * Builds the shared instance when there is none or when the existing one has no open database,
	 * using double-checked locking so concurrent callers build it once. SQLCipher's native
	 * libraries are loaded first, then the storage base path is set up if needed and the database
	 * file is placed under it. Any exception on that path falls back to a bare file name. An
	 * instance whose open failed still becomes the shared one, and the next call rebuilds it.
	 */
	public static void createInstance(Context context) {
		if (instance == null || instance != null && instance.database == null) {
			synchronized (DataManager.class) {
				if (instance == null || instance != null && instance.database == null) {
					try {
						// loadLibs has to run before any SQLCipher database is opened, so it
						// precedes the constructor.
						SQLiteDatabase.loadLibs(context);

						StoragePaths paths = StoragePaths.getInstance();

						// The base path is initialized on first use so the database file can be
						// placed under it.
						if(paths.getBasePath() == null) {
							paths.initialize(context);
						}

						String path = paths.getBasePath() + File.separator + "OpenPageDatabase.db";
						instance = new DataManager(context, path);
						Log.d("NO Exception", "in DataManger.java->createInstance()......");
					} catch (Exception e) {
						Log.d("exception", "in DataManger.java->createInstance()......" + e.toString());
						// Fallback constructor with a file name and no base path; it sits outside
						// the try, so an exception here reaches the caller.
						instance = new DataManager(context, "OpenPageDatabase.db");
					}

				}
			}
		}
	}

	/**
	 * Clears the static shared instance even though this is an instance method; getInstance then
	 * returns null until createInstance builds a new one.
	 */
	public void clearInstance() {
		instance = null;
	}

	/**
	 * Reads every Membership row of userId in the background and, on the main thread, broadcasts
	 * MEMBERSHIP_INFO_FETCHED carrying the rows as a JSON array in string form. With no rows no
	 * event is sent. Columns are read by position in onCreate's order. It runs as a plain
	 * AsyncTask, so execute uses the default serial executor.
	 */
	public void fetchMembership(final String userId) {
		AsyncTask<Void, Void, Void> membershipInfoFetchTask = new AsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from Membership where userId = ?";
				cursor = database.rawQuery(query, new String[] { userId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {

						JSONArray membershipArray = new JSONArray();

						cursor.moveToFirst();
						do {
							JSONObject response = new JSONObject();
							response.put("type", cursor.getString(0));
							response.put("userId", cursor.getString(1));
							response.put("name", cursor.getString(2));
							response.put("expiry", cursor.getString(3));
							response.put("status", cursor.getString(4));
							// Stored booleans are integers, so any value above 0 reads as true.
							response.put(Constants.drmEnabledKey, cursor.getInt(5) > 0);
							response.put(Constants.maxBorrowsKey, cursor.getInt(6));
							membershipArray.put(response);
						} while (cursor.moveToNext());
						broadcastEvent(new NamedPayload("MEMBERSHIP_INFO_FETCHED", membershipArray.toString()));

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
					super.onPostExecute(result);
				}
			}
		};
		membershipInfoFetchTask.execute();
	}

	/**
	 * Reads synchronously and parses only the first stored row for the book. No row gives an empty
	 * array, and unparsable data also gives an empty array after printing. Any other exception,
	 * such as a null database handle, returns null, so callers check for both.
	 */
	public JSONArray fetchFilteredToc(final String bookId) {
		try {
			String query = "select data from filteredTOCData where bookId = ?";
			Cursor cursor = database.rawQuery(query, new String[] { bookId });
			JSONArray filteredTocArray = new JSONArray();
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				String data = cursor.getString(0);
				try {
					filteredTocArray = new JSONArray(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			return filteredTocArray;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Collects the book's AnnotationUpload rows still marked dirty and broadcasts
	 * BOOK_UPLOAD_ANNOTATIONS_FETCHED with a JSONArray; with no dirty rows nothing is sent.
	 */
	public void fetchUploadAnnotations(final String bookid) {
		ContextAsyncTask<Void, Void, Void> fetchUploadAnnotationsTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from AnnotationUpload where bookId = ? and isDirty = 1";
				cursor = database.rawQuery(query, new String[] { bookid });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						JSONArray annotationUploadArray = new JSONArray();
						cursor.moveToFirst();
						do {
							JSONObject response = new JSONObject();
							response.put("bookId", cursor.getString(cursor.getColumnIndex("bookId")));
							response.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
							response.put("status", cursor.getInt(cursor.getColumnIndex("status")));
							// isDirty is read with getString, so the payload carries the stored
							// value as text, for example "1", not a boolean.
							response.put("isDirty", cursor.getString(cursor.getColumnIndex("isDirty")));
							response.put("url", cursor.getString(cursor.getColumnIndex("url")));
							response.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
							annotationUploadArray.put(response);
						} while (cursor.moveToNext());
						broadcastEvent(
								new NamedPayload("BOOK_UPLOAD_ANNOTATIONS_FETCHED", annotationUploadArray));
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);
			}
		};
		fetchUploadAnnotationsTask.withContext(context).execute();
	}

	/**
	 * Broadcasts DOWNLOAD_STATUS_FETCHED with an ArrayList of annotationId, status and fileId for
	 * each AnnotationDownload row of the book; with none, nothing is sent.
	 */
	public void fetchDownloadStatus(final String bookId) {
		ContextAsyncTask<Void, Void, Void> fetchDownloadStatusTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select annotationId, status, fileId from AnnotationDownload where bookId = ?";
				cursor = database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						ArrayList<JSONObject> downloadStatusArray = new ArrayList<JSONObject>();
						do {
							JSONObject response = new JSONObject();
							response.put("annotationId", cursor.getString(cursor.getColumnIndex("annotationId")));
							response.put("status", cursor.getInt(cursor.getColumnIndex("status")));
							response.put("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
							downloadStatusArray.add(response);
						} while (cursor.moveToNext());
						broadcastEvent(new NamedPayload("DOWNLOAD_STATUS_FETCHED", downloadStatusArray));

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
					super.onPostExecute(result);
				}
			}
		};
		fetchDownloadStatusTask.withContext(context).execute();
	}

	/**
	 * Reads the first UserInfo row and broadcasts LOGIN_DATA_FETCHED with the user's fields merged
	 * from the columns and the extraParams JSON, or LOGIN_NO_DATA when the table is empty.
	 * Optional extraParams keys default to the empty string or are left out.
	 */
	public void fetchLoginData() {
		ContextAsyncTask<Void, Void, Void> loginTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from UserInfo";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						Boolean loggedIn = false;

						cursor.moveToFirst();
						String userId = cursor.getString(0);
						String name = cursor.getString(1);
						String organization = cursor.getString(2);
						if (organization == null) {
							organization = "";
						}
						// loggedIn is stored as an integer; any value above 0 becomes true.
						loggedIn = cursor.getInt(3) > 0;
						JSONObject extraParams = new JSONObject(cursor.getString(4));
						JSONObject loginData = new JSONObject();
						// role is required: when extraParams lacks it, getString throws, the catch
						// prints, and no event at all is sent.
						String role = extraParams.getString("role");
						String email = "";
						String userReference = "";
						String imageUrl = "";
						if (extraParams.has("email"))
							email = extraParams.getString("email");
						if (extraParams.has("userReference")) {
							userReference = extraParams.getString("userReference");
						} else {
							userReference = "";
						}
						if (extraParams.has("imageUrl")) {
							imageUrl = extraParams.getString("imageUrl");
						}
						if (extraParams.has("altServiceURL")) {
							loginData.put("altServiceURL", extraParams.getString("altServiceURL"));
						}
						if (extraParams.has("rapplesModelType")) {
							int rapplesModelType = extraParams.getInt("rapplesModelType");
							loginData.put("rapplesModelType", rapplesModelType);
						}
						String accessToken = cursor.getString(5);
						loginData.put("name", name);
						loginData.put("userId", userId);
						loginData.put("loggedIn", loggedIn);
						loginData.put("organization", organization);
						loginData.put("role", role);
						loginData.put("email", email);
						loginData.put("imageUrl", imageUrl);
						loginData.put("accessToken", accessToken);
						loginData.put("userReference", userReference);

						broadcastEvent(new NamedPayload("LOGIN_DATA_FETCHED", loginData));
					} else {
						broadcastEvent(new NamedPayload("LOGIN_NO_DATA", null));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);
			}
		};
		loginTask.withContext(context).execute();
	}

	/**
	 * Writes pair into the groups column of the Library row whose bookId equals key; an unknown
	 * key updates no row.
	 */
	@Override
	public void onPairReceived(String key, String pair) {
		ContentValues values = new ContentValues();
		String where = "bookId = ?";
		values.put("groups", pair);
		database.update("Library", values, where, new String[] { key });

	}

	/**
	 * Reads the first UserInfo extraParams in the background and, on the main thread, writes it
	 * back with altServiceURL set to value. updateUserExtraParam has no where clause, so every
	 * UserInfo row receives the first row's merged JSON.
	 */
	public void updateAltServiceUrl(String value) {
		new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select extraParams from UserInfo";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (cursor != null && cursor.getCount() != 0) {
					try {
						cursor.moveToFirst();
						String extraParams = cursor.getString(0);
						updateUserExtraParam(extraParams, "altServiceURL", value);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cursor.close();
					}
				}
				super.onPostExecute(result);
				cursor.close();
			}
		}.withContext(context).execute();
	}

	/**
	 * Starts a new bookshelf read, first cancelling a previous one that has not finished, so only
	 * the latest request reports. Rows become JSON objects with the keys saveBookDetail reads,
	 * plus extraParams keys copied in by copyOptionalBookFields. With includeSync false it
	 * broadcasts BOOKSHELF_DATA_FETCHED; with true it hands the list to fetchOp1Books, which adds
	 * the OP1Library rows and broadcasts. An empty Library broadcasts BOOKSHELF_NO_DATA without
	 * reading OP1Library.
	 */
	public void fetchBookshelf(Boolean includeSync) {
		AsyncTask runningTask = fetchTask;
		if (runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(true) also interrupts the worker thread. A cancelled task gets onCancelled
			// instead of onPostExecute, so it does not broadcast.
			fetchTask.cancel(true);
			fetchTask = null;
		}
		fetchTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				// With no open database the cursor stays null, and onPostExecute then broadcasts
				// BOOKSHELF_NO_DATA.
				if (database == null) {
					return null;
				}
				String query = "select * from Library";
				cursor = database.rawQuery(query, null);
				return null;
			}

			// Closes the cursor of a cancelled task, since onPostExecute does not run for it.
			@Override
			protected void onCancelled(Void result) {
				if (cursor != null)
					cursor.close();
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						ArrayList<JSONObject> bookshelfEntries = new ArrayList<JSONObject>();
						cursor.moveToFirst();
						do {
							JSONObject metadata = new JSONObject();
							metadata.put("id", cursor.getString(0));
							metadata.put("title", cursor.getString(1));
							metadata.put("cover", cursor.getString(2));
							metadata.put("isbn", cursor.getString(3));
							metadata.put("author", cursor.getString(4));
							metadata.put("expiry", cursor.getString(5));
							// Column 14 is extraParams. Text that is not valid JSON throws here,
							// and the catch drops the whole list, so no event is sent for that
							// fetch.
							JSONObject resultObj = new JSONObject(cursor.getString(14));
							copyOptionalBookFields(metadata, resultObj);
							metadata.put("publisher", cursor.getString(6));
							metadata.put("description", cursor.getString(7));
							metadata.put("src_url", cursor.getString(8));
							metadata.put("package_doc_path", cursor.getString(9));
							metadata.put("download_url", cursor.getString(10));
							metadata.put("encryptionKey", cursor.getString(11));
							metadata.put("lastReadLocation", cursor.getString(12));
							metadata.put("groups", cursor.getString(13));
							metadata.put("downloadStatus", cursor.getInt(15));
							metadata.put("opcr_url", cursor.getString(16));
							metadata.put("searchDBDownloadStatus", cursor.getString(17));
							String copyright = cursor.isNull(cursor.getColumnIndex("copyright")) ? "" : cursor.getString(cursor.getColumnIndex("copyright"));
							metadata.put("copyright", copyright);
							bookshelfEntries.add(metadata);
						} while (cursor.moveToNext());
						if (!includeSync) {
							broadcastEvent(new NamedPayload("BOOKSHELF_DATA_FETCHED", bookshelfEntries));
						} else {
							fetchOp1Books(bookshelfEntries);
						}
					} else {
						broadcastEvent(new NamedPayload("BOOKSHELF_NO_DATA", null));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);
			}
		};
		// Runs on the thread pool rather than the default serial executor, so it does not wait
		// behind serially queued tasks.
		fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Appends each OP1Library row to the given list and broadcasts BOOKSHELF_DATA_FETCHED with the
	 * combined list. The broadcast sits in finally, so it goes out even when there are no rows or
	 * a row fails to parse; in that case it carries only the entries added before the failure.
	 */
	public void fetchOp1Books(final ArrayList<JSONObject> bookShelf) {
		ContextAsyncTask<Void, Void, Void> task = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from OP1Library";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							JSONObject resultObj = new JSONObject();
							resultObj.put("id", cursor.getString(0));
							resultObj.put("title", cursor.getString(1));
							resultObj.put("cover", cursor.getString(2));
							resultObj.put("isbn", cursor.getString(3));
							resultObj.put("author", cursor.getString(4));
							resultObj.put("type", cursor.getString(6));
							// Column 5 holds the object built by insertOp1Library, so
							// subscriptions is the only key read from it.
							JSONObject jsonObj = new JSONObject(cursor.getString(5));
							if (jsonObj.has("subscriptions")) {
								resultObj.put("subscriptions", jsonObj.getJSONArray("subscriptions"));
							}
							bookShelf.add(resultObj);
						} while (cursor.moveToNext());
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					broadcastEvent(new NamedPayload("BOOKSHELF_DATA_FETCHED", bookShelf));
					if (cursor != null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);

			}

		};
		task.withContext(context).execute();
	}

	/**
	 * Stores one entry in OP1Library with its subscriptions array wrapped as {"subscriptions":
	 * [...]} in extraParams. subscriptions is required: without it getJSONArray throws before any
	 * column is set, and nothing is inserted. bookId is the primary key, so an entry with an
	 * existing id adds no row.
	 */
	public void insertOp1Library(JSONObject op1Object) {
		JSONObject subscriptionObj = new JSONObject();
		ContentValues values = new ContentValues();
		try {
			subscriptionObj.put("subscriptions", op1Object.getJSONArray("subscriptions"));
			values.put("bookId", getStringOrEmpty("id", op1Object));
			values.put("bookTitle", getStringOrEmpty("title", op1Object));
			values.put("cover", getStringOrEmpty("cover", op1Object));
			values.put("isbn", getStringOrEmpty("isbn", op1Object));
			values.put("author", getStringOrEmpty("author", op1Object));
			values.put("extraParams", subscriptionObj.toString());
			values.put("type", getStringOrEmpty("type", op1Object));

			database.insert("OP1Library", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties OP1Library; a failure is printed and not passed on.
	 */
	public void clearOp1Library() {
		try {
			database.delete("OP1Library", null, null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves a list of books in one transaction and broadcasts BOOKSHELF_DATA_FETCHED with the
	 * objects processed. When clearData is true, entries whose type equals the exact string tested
	 * below go to OP1Library with subscriptionArray attached. Every other entry is inserted into
	 * Library by saveBookDetail. clearData only chooses the route; nothing is deleted here.
	 */
	public void saveBookshelf(JSONArray bookArray, Boolean clearData, JSONArray subscriptionArray) {
		ArrayList<JSONObject> finalResponseList = new ArrayList<>();
		beginTransaction();
		if (bookArray != null) {
			for (int i = 0; i < bookArray.length(); i++) {
				// A failing entry is printed and skipped; the transaction is still marked
				// successful, so the other entries are kept.
				try {
					JSONObject response = bookArray.getJSONObject(i);
					if (clearData && response.optString("type").equals("eReader 1.0")) {
						response.put("subscriptions", subscriptionArray);
						insertOp1Library(response);
						finalResponseList.add(response);
					} else {
						// saveBookDetail catches its own errors, so an entry it could not write is
						// still added to the broadcast list.
						saveBookDetail(response, "insert", null);
						finalResponseList.add(response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		setTransactionSuccessful();
		endTransaction();
		broadcastEvent(new NamedPayload("BOOKSHELF_DATA_FETCHED", finalResponseList));
	}

	/**
	 * Writes one Library row from a book JSON object. Plain fields go to columns, and the rest,
	 * such as subscriptions, status, version and page count, go into the extraParams JSON. action
	 * "update" rewrites the row with that bookId and leaves downloadStatus, searchDBDownloadStatus
	 * and groups as stored. action "insert" adds a new row with those set to 0, 0 and the given
	 * groups, and with bookReadStatus, isBookDetailPopulated and isSaveSyncPopulated at 0. Any
	 * other action writes nothing. book, when given, supplies eventMetadata, resourceLinkId and
	 * tpSubscriptionId as fallbacks.
	 */
	public void saveBookDetail(JSONObject bookDetail, String action, Book book) {
		JSONObject resultObj = new JSONObject();
		String bookTPid = null;
		if (book != null) {
			bookTPid = book.getFirstTpSubscriptionId();
			try {
				// eventMetadata from the incoming JSON wins; the book's copy is used only when the
				// key is absent.
				if (!bookDetail.has("eventMetadata")) {
					resultObj.put("eventMetadata", book.getEventMetadata());
				} else {
					resultObj.put("eventMetadata", bookDetail.optJSONObject("eventMetadata"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (bookDetail.has("resourceLinkId")) {
				resultObj.put("resourceLinkId", getStringOrEmpty("resourceLinkId", bookDetail));
			} else if (book != null) {
				resultObj.put("resourceLinkId", book.getResourceLinkId());
			}
			resultObj.put("totalGroups", getStringOrEmpty("totalGroups", bookDetail));
			resultObj.put("bookStatus", getStringOrEmpty("bookStatus", bookDetail));
			resultObj.put("version", getStringOrEmpty("version", bookDetail));
			// subscriptions is required: without it getJSONArray throws, the catch prints, and no
			// row is written.
			JSONArray subscriptionArray = bookDetail.getJSONArray("subscriptions");
			resultObj.put("subscriptions", subscriptionArray);
			resultObj.put("revokeMessage", getStringOrEmpty("revokeMessage", bookDetail));
			// Missing numbers become -1 and missing booleans false through the default helpers, so
			// the stored JSON has these keys even when the input lacks them.
			resultObj.put("updateRequiredOnType", getIntOrDefault("updateRequiredOnType", bookDetail));
			resultObj.put(Constants.pagesKey, getIntOrDefault(Constants.pagesKey, bookDetail));
			resultObj.put("pendingInvites", getIntOrDefault("pendingInvites", bookDetail));
			resultObj.put("isSearchDBEncrypted", getBooleanOrDefault("isSearchDBEncrypted", bookDetail));
			resultObj.put("testPlanYear", getStringOrEmpty("testPlanYear", bookDetail));
			// The first subscription carrying tpSubscriptionId wins. The book's earlier id is kept
			// only when the new list has none, and with neither the key is left out.
			String newBookTPid = findTpSubscriptionId(subscriptionArray);
			if (newBookTPid != null) {
				resultObj.put("tpSubscriptionId", newBookTPid);
			} else if (bookTPid != null) {
				resultObj.put("tpSubscriptionId", bookTPid);
			}
			ContentValues values = new ContentValues();
			String bookId = getStringOrEmpty("id", bookDetail);
			values.put("bookId", bookId);
			values.put("bookTitle", getStringOrEmpty("title", bookDetail));
			values.put("cover", getStringOrEmpty("cover", bookDetail));
			values.put("isbn", getStringOrEmpty("isbn", bookDetail));
			values.put("author", getStringOrEmpty("author", bookDetail));
			values.put("expiry", getStringOrEmpty("expiry", bookDetail));
			values.put("publisher", getStringOrEmpty("publisher", bookDetail));
			values.put("description", getStringOrEmpty("description", bookDetail));
			values.put("url", getStringOrEmpty("src_url", bookDetail));
			values.put("packageDocumentPath", getStringOrEmpty("package_doc_path", bookDetail));
			values.put("downloadURL", getStringOrEmpty("download_url", bookDetail));
			values.put("encryptionKey", getStringOrEmpty("encryptionKey", bookDetail));
			values.put("lastReadLocation", getStringOrEmpty("lastReadLocation", bookDetail));
			// On insert this value is replaced below after the three flags are added, because
			// ContentValues holds the serialized string, not the object.
			values.put("extraParams", resultObj.toString());
			values.put("opcr_url", getStringOrEmpty("opcr_url", bookDetail));
			values.put("copyright", getStringOrEmpty("copyright", bookDetail));

			if (action.equals("update")) {
				// The values also set bookId to its own value, which leaves the key unchanged.
				database.update("Library", values, "bookId=?", new String[] { bookId });
			} else if (action.equals("insert")) {
				resultObj.put("bookReadStatus", 0);
				resultObj.put("isBookDetailPopulated", 0);
				resultObj.put("isSaveSyncPopulated", 0);
				values.put("downloadStatus", 0);
				values.put("searchDBDownloadStatus", 0);
				values.put("groups", getStringOrEmpty("groups", bookDetail));
				values.put("extraParams", resultObj.toString());
				database.insert("Library", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the tpSubscriptionId of the first array element that has one, or null. An element
	 * that is not an object is printed and skipped. For
	 * [{"a":1},{"tpSubscriptionId":"T2"},{"tpSubscriptionId":"T3"}] the result is "T2".
	 */
	private String findTpSubscriptionId(JSONArray subscriptionArray) {
		for (int i = 0; i < subscriptionArray.length(); i++) {
			try {
				JSONObject subscription = subscriptionArray.getJSONObject(i);
				if (subscription.has("tpSubscriptionId")) {
					return subscription.getString("tpSubscriptionId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Replaces the book's resourceIdMap rows with the links in bookDetail's resourceLinkMap. A
	 * missing or null map leaves the stored rows as they are. Otherwise the old rows are deleted
	 * first, and then the toc, enrichments and quizzes arrays are inserted with their key as the
	 * type.
	 */
	private void insertResourceLinkMap(JSONObject bookDetail, String bookId) {
		try {
			if (!bookDetail.has("resourceLinkMap")) {
				return;
			}
			if (bookDetail.isNull("resourceLinkMap")) {
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		try {
			String where = "bookId = ?";
			database.delete("resourceIdMap", where, new String[] { bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A resourceLinkMap that is not an object throws here after the delete, and the book
			// is left with no resourceIdMap rows.
			JSONObject resourceIdMapObj = bookDetail.getJSONObject("resourceLinkMap");
			insertResourceLinks(resourceIdMapObj, "toc", bookId);
			insertResourceLinks(resourceIdMapObj, "enrichments", bookId);
			insertResourceLinks(resourceIdMapObj, "quizzes", bookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one resourceIdMap row per element of linkMap[key], using the element's Id and
	 * resourceLinkId. For key "toc" and [{"Id":"r1","resourceLinkId":"L1"}] one row (r1, bookId,
	 * toc, L1) is added. An element missing either key throws, and the catch ends the loop, so
	 * later elements are not stored while earlier ones stay.
	 */
	private void insertResourceLinks(JSONObject linkMap, String key, String bookId) {
		try {
			if (linkMap.has(key) && !linkMap.isNull(key)) {
				JSONArray mapArray = linkMap.getJSONArray(key);
				for (int i = 0; i < mapArray.length(); i++) {
					JSONObject obj = mapArray.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("resourceId", obj.getString("Id"));
					values.put("bookId", bookId);
					values.put("type", key);
					values.put("linkedResourceId", obj.getString("resourceLinkId"));
					values.put("extraParams", "");

					database.insert("resourceIdMap", null, values);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// Groups the book ids of each isbn into a comma-separated list.
	private void migrateLibraryIsbns(SQLiteDatabase db) {
		// The self-join is grouped by lib1.bookId, so each book yields one row however many books
		// share its isbn. With books b1 and b2 on isbn 111 and b3 on 222, the map becomes {111:
		// "b1,b2", 222: "b3"}.
		Cursor cursor = db.rawQuery(
				"SELECT lib1.bookId as bookId, lib1.isbn as isbn FROM Library as lib1 LEFT JOIN Library as lib2 ON lib1.isbn = lib2.isbn GROUP BY lib1.bookId;",
				null);
		HashMap<String, String> isbnBooksMap = new HashMap<String, String>();
		if (cursor != null) {
			// moveToPosition(-1) places the cursor before the first row, so the while loop visits
			// every row, the first included.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String isbn = cursor.getString(cursor.getColumnIndex("isbn"));
				String bookId = cursor.getString(cursor.getColumnIndex("bookId"));
				String booksStringForIsbn = null;
				if (isbnBooksMap.containsKey(isbn)) {
					booksStringForIsbn = isbnBooksMap.get(isbn);
					booksStringForIsbn += "," + bookId;
					isbnBooksMap.put(isbn, booksStringForIsbn);
				} else {
					isbnBooksMap.put(isbn, bookId);
				}

			}
			cursor.close();
			updateIsbnForBooks(isbnBooksMap, db);
			// The same map is kept on the instance through setResourceLinkMap after the tables are
			// updated.
			setResourceLinkMap(isbnBooksMap);
		}
	}

	/**
	 * For each isbn, sets that isbn on the Enrichments, Download and AssetDownload rows of its
	 * books, binding the isbn first and the ids after it. For isbn 111 with "b1,b2" the bind
	 * values are [111, b1, b2], and each statement reads UPDATE ... SET isbn = ? WHERE bookId IN (
	 * ?, ? ).
	 */
	private void updateIsbnForBooks(HashMap<String, String> isbnBooksMap, SQLiteDatabase db) {
		if (isbnBooksMap != null && isbnBooksMap.size() > 0) {
			for (Map.Entry<String, String> entry : isbnBooksMap.entrySet()) {
				String booksStringForIsbn = entry.getValue();
				String[] bookIds = booksStringForIsbn.split(",");
				Object[] bindArgs = new Object[bookIds.length + 1];
				bindArgs[0] = entry.getKey().toString();
				System.arraycopy(bookIds, 0, bindArgs, 1, bookIds.length);
				String inClause = placeholders(bookIds.length);
				db.execSQL("UPDATE Enrichments SET isbn = ? WHERE bookId IN ( " + inClause + " )", bindArgs);
				db.execSQL("UPDATE Download SET isbn = ? WHERE bookId IN ( " + inClause + " )", bindArgs);
				db.execSQL("UPDATE AssetDownload SET isbn = ? WHERE bookId IN ( " + inClause + " )", bindArgs);
			}
		}

	}

	/**
	 * Builds count comma-separated ? markers for an IN list: 3 gives "?, ?, ?", 1 gives "?", and 0
	 * gives the empty string.
	 */
	private String placeholders(int count) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			builder.append(i == 0 ? "?" : ", ?");
		}
		return builder.toString();
	}

	public void setResourceLinkMap(HashMap<String, String> resourceLinkMap) {
		this.resourceLinkMap = resourceLinkMap;
	}

	public HashMap<String, String> getResourceLinkMap() {
		return resourceLinkMap;
	}

	/**
	 * Stores a book's bookmark array as one row. An update by bookId is tried first, and an insert
	 * follows only when no row matched, so repeated saves keep a single row.
	 */
	public void saveBookmark(String data, String bookId, Boolean dirty) {
		ContentValues values = new ContentValues();
		values.put("parameters", data);
		values.put("dirty", dirty);

		if (database.update("Bookmarks", values, "bookId=?", new String[] { bookId }) < 1) {
			values.put("bookId", bookId);
			database.insert("Bookmarks", null, values);
		}
	}

	/**
	 * Writes one Membership row from a service response: "insert" adds it, "update" rewrites the
	 * row with the same type, and any other action writes nothing. maxBooksAllowed comes from the
	 * response key named by Constants.maxBorrowsKey, the same key fetchMembership uses when it
	 * reads the value back.
	 */
	public void saveMembership(JSONObject serviceResponse, String action) {

		try {
			ContentValues values = new ContentValues();
			String type = getStringOrEmpty("type", serviceResponse);
			values.put("type", type);
			values.put("name", getStringOrEmpty("name", serviceResponse));
			values.put("userId", getStringOrEmpty("userId", serviceResponse));
			values.put("expiry", getStringOrEmpty("expiry", serviceResponse));
			values.put("status", getStringOrEmpty("status", serviceResponse));
			// A drmMobileEnabled value that getBoolean cannot convert throws through
			// getBooleanOrDefault; the catch prints and nothing is written.
			values.put("drmMobileEnabled", getBooleanOrDefault("drmMobileEnabled", serviceResponse));
			values.put("maxBooksAllowed", getIntOrDefault(Constants.maxBorrowsKey, serviceResponse));
			if (action.equals("insert")) {
				database.insert("Membership", null, values);
			} else if (action.equals("update")) {

				database.update("Membership", values, "type=?", new String[] { type });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteMembership(String type) {
		try {
			String where = "type = ?";
			database.delete("Membership", where, new String[] { type });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a row without removing earlier ones. fetchFilteredToc returns only the first row, so a
	 * new value is read back only after removeFilteredToc has cleared the old one.
	 */
	public void insertFilteredToc(final String bookId, String data) {
		ContentValues values = new ContentValues();
		values.put("bookId", bookId);
		values.put("data", data);
		database.insert("filteredTOCData", null, values);
	}

	public void removeFilteredToc(final String bookId) {
		String where = "bookId = ?";
		database.delete("filteredTOCData", where, new String[] { bookId });
	}

	/**
	 * Returns false for a missing key. A present value that getBoolean cannot convert throws
	 * JSONException, which sneakyThrow rethrows unchecked.
	 */
	private boolean getBooleanOrDefault(String key, JSONObject json) {
		try {
			if (json.has(key)) {
				return json.getBoolean(key);
			} else {
				return false;
			}
		} catch (Throwable keys) {
			throw sneakyThrow(keys);
		}
	}

	/**
	 * Returns -1 for a missing key, which readers here treat as not set. A value that getInt
	 * cannot convert, JSON null included, throws and is rethrown unchecked.
	 */
	private int getIntOrDefault(String key, JSONObject json) {
		try {
			if (json.has(key)) {
				return json.getInt(key);
			} else {
				return -1;
			}
		} catch (Throwable keys) {
			throw sneakyThrow(keys);
		}
	}

	/**
	 * Copies the known keys of a stored extraParams object into an outgoing book object, leaving
	 * out keys that are absent. Keys are copied in the order below. The first key whose stored
	 * value has the wrong type throws, and the catch then ends the copy, so keys after it are
	 * missing from the result while earlier ones stay.
	 */
	private void copyOptionalBookFields(JSONObject metadata, JSONObject resultObj) {
		try {
			if (resultObj.has("resourceLinkId")) {
				metadata.put("resourceLinkId", resultObj.getString("resourceLinkId"));
			}
			if (resultObj.has("testPlanYear")) {
				metadata.put("testPlanYear", resultObj.getString("testPlanYear"));
			}
			if (resultObj.has("tpSubscriptionId")) {
				metadata.put("tpSubscriptionId", resultObj.getString("tpSubscriptionId"));
			}
			if (resultObj.has("totalGroups")) {
				metadata.put("totalGroups", resultObj.getString("totalGroups"));
			}
			if (resultObj.has("subscriptions")) {
				metadata.put("subscriptions", resultObj.getJSONArray("subscriptions"));
			}
			if (resultObj.has("bookStatus")) {
				metadata.put("bookStatus", resultObj.getString("bookStatus"));
			}
			if (resultObj.has("version")) {
				metadata.put("version", resultObj.getString("version"));
			}
			if (resultObj.has("updateRequiredOnType")) {
				metadata.put("updateRequiredOnType", resultObj.getInt("updateRequiredOnType"));
			}
			if (resultObj.has("revokeMessage")) {
				metadata.put("revokeMessage", resultObj.getString("revokeMessage"));
			}
			if (resultObj.has("lastSyncTime")) {
				metadata.put("lastSyncTime", resultObj.getString("lastSyncTime"));
			}
			if (resultObj.has("bookReadStatus")) {
				metadata.put("bookReadStatus", resultObj.getInt("bookReadStatus"));
			}
			if (resultObj.has("isBookDetailPopulated")) {
				metadata.put("isBookDetailPopulated", resultObj.getInt("isBookDetailPopulated"));
			}
			if (resultObj.has("isSaveSyncPopulated")) {
				metadata.put("isSaveSyncPopulated", resultObj.getInt("isSaveSyncPopulated"));
			}
			if (resultObj.has(Constants.pagesKey)) {
				metadata.put(Constants.pagesKey, resultObj.getInt(Constants.pagesKey));
			}
			if (resultObj.has("glossaryDefined")) {
				metadata.put("glossaryDefined", resultObj.getBoolean("glossaryDefined"));
			}
			if (resultObj.has("pendingInvites")) {
				metadata.put("pendingInvites", resultObj.getInt("pendingInvites"));
			}
			if (resultObj.has("isSearchDBEncrypted")) {
				metadata.put("isSearchDBEncrypted", resultObj.getBoolean("isSearchDBEncrypted"));
			}
			if (resultObj.has("eventMetadata")) {
				metadata.put("eventMetadata", resultObj.getJSONObject("eventMetadata"));
			}
			if (resultObj.has("settings")) {
				metadata.put("settings", resultObj.getJSONObject("settings"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adds a default for each listed key missing from the book's extraParams and writes the result
	 * back to the Library row. Defaults are empty strings, -1 for counts, false for
	 * isSearchDBEncrypted and true for glossaryDefined. Keys already present keep their values.
	 */
	private void setDefaultLibraryParams(JSONObject extraParams, String bookId) {
		try {
			if (!extraParams.has("totalGroups")) {
				extraParams.put("totalGroups", "");
			}
			if (!extraParams.has("testPlanYear")) {
				extraParams.put("testPlanYear", "");
			}
			if (!extraParams.has("bookStatus")) {
				extraParams.put("bookStatus", "");
			}
			if (!extraParams.has("version")) {
				extraParams.put("version", "");
			}
			if (!extraParams.has("subscriptions")) {
				// org.json removes a key that is put with a null value, so a missing subscriptions
				// key stays missing after this line.
				extraParams.put("subscriptions", null);
			}
			if (!extraParams.has("revokeMessage")) {
				extraParams.put("revokeMessage", "");
			}
			if (!extraParams.has("updateRequiredOnType")) {
				extraParams.put("updateRequiredOnType", -1);
			}
			if (!extraParams.has("lastSyncTime")) {
				extraParams.put("lastSyncTime", "");
			}
			if (!extraParams.has("settings")) {
				// The settings default is an empty string, not an object. copyOptionalBookFields
				// reads settings as an object, and settings is the last key it copies.
				extraParams.put("settings", "");
			}
			if (!extraParams.has("updateRequiredOnType")) {
				extraParams.put("updateRequiredOnType", "");
			}
			if (!extraParams.has("glossaryDefined")) {
				extraParams.put("glossaryDefined", true);
			}
			if (!extraParams.has("pendingInvites")) {
				extraParams.put("pendingInvites", -1);
			}
			if (!extraParams.has("isSearchDBEncrypted")) {
				extraParams.put("isSearchDBEncrypted", false);
			}
			ContentValues values = new ContentValues();
			values.put("extraParams", extraParams.toString());
			database.update("Library", values, "bookId=?", new String[] { bookId });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the bookmark with the given id in the book's stored array. permanentDelete removes it;
	 * otherwise it is marked isDeleted and isDirty. The array is then saved as dirty, and a
	 * delete-success event goes to OPReader.notifyObservers. Only the first matching id is
	 * changed. Returns true when a match was found; no row, no match or a parse failure returns
	 * false without writing.
	 */
	public boolean removeBookmarkItem(String bookId, String id, boolean permanentDelete) {
		Cursor cursor = null;
		boolean removeItem = false;
		try {
			String query = "select * from Bookmarks where bookId = ?";
			cursor = database.rawQuery(query, new String[] { bookId });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Column 1 of Bookmarks is parameters, the JSON array saved by saveBookmark.
				String bookmarkString = cursor.getString(1);
				JSONArray bookmarkArray = new JSONArray(bookmarkString);
				for (int i = 0; i < bookmarkArray.length(); i++) {
					JSONObject bookmarkObj = bookmarkArray.getJSONObject(i);
					String idToBeCompared = bookmarkObj.getString("id");
					if (idToBeCompared.equals(id)) {
						removeItem = true;
						if (permanentDelete) {
							bookmarkArray.remove(i);
						} else {
							bookmarkObj.put("isDeleted", true);
							bookmarkObj.put("isDirty", true);
						}
						break;
					}
				}
				if (removeItem) {
					saveBookmark(bookmarkArray.toString(), bookId, true);
					OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_DELETE_SUCCESSFUL, "Delete Bookmark Successfull"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return removeItem;
	}

	/**
	 * Deletes the book's Download row and broadcasts DOWNLOAD_ROW_DELETED with the number of rows
	 * removed. The event goes out even when the delete fails, carrying 0.
	 */
	public int deleteDownload(final String bookId) {
		int delete = 0;
		try {
			String where = "bookId = ?";
			delete = database.delete("Download", where, new String[] { bookId });
		} catch (Exception e) {
			e.printStackTrace();
		}
		broadcastEvent(new NamedPayload("DOWNLOAD_ROW_DELETED", delete));
		return delete;
	}

	/**
	 * Removes the isbn's rows from AssetDownload, Enrichments and Download; the Enrichments count
	 * is only logged. There is no catch, so a failure reaches the caller after the earlier deletes
	 * have run.
	 */
	public void deleteIsbnData(String isbn) {
		String where = "isbn = ?";
		String[] whereArgs = new String[] { isbn };
		database.delete("AssetDownload", where, whereArgs);
		Log.d("reader", isbn + "success" + database.delete("Enrichments", where, whereArgs));
		database.delete("Download", where, whereArgs);
	}

	/**
	 * type names the Download column to set, such as downloadId or searchDownloadId, because it is
	 * used as the ContentValues key.
	 */
	public void updateDownloadColumn(String bookId, final String type, long downloadId) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put(type, downloadId);
		database.update("Download", values, where, new String[] { bookId });
	}

	/**
	 * Delegates straight to updateLibraryExtraParam.
	 */
	public void queueLibraryExtraParam(final String bookId, final String key, JSONObject data) {
		updateLibraryExtraParam(bookId, key, data);
	}

	/**
	 * Reads the book's extraParams in the background, then on the main thread merges one key from
	 * data into it through updateTpSubscriptionAndExtras, which writes the row. When the book has
	 * no row, nothing is written.
	 */
	public void updateLibraryExtraParam(final String bookId, final String key, JSONObject data) {
		ContextAsyncTask<Void, Void, Void> extraParamTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select extraParams from Library where bookId = ?";
				cursor = database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (cursor != null && cursor.getCount() != 0) {
					try {
						cursor.moveToFirst();
						String extraParams = cursor.getString(0);
						updateTpSubscriptionAndExtras(extraParams, bookId, key, data);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cursor.close();
					}
				}
				super.onPostExecute(result);
				cursor.close();
			}
		};
		extraParamTask.withContext(context).execute();
	}


	/**
	 * Merges one known key from object into the stored extraParams JSON and writes the whole
	 * string back. bookDetailAndSaveSync copies both isBookDetailPopulated and
	 * isSaveSyncPopulated, and an unknown key rewrites the row unchanged. A missing field in
	 * object throws and is printed, and the row is then written without that change.
	 */
	private void updateTpSubscriptionAndExtras(String extraParams, String bookId, String key,
											   JSONObject object) {
		JSONObject resultObj = null;
		try {
			resultObj = new JSONObject(extraParams);
			if (key.equals("lastSyncTime")) {
				resultObj.put(key, object.getString("lastSyncTime"));
			} else if (key.equals("testPlanYear")) {
				resultObj.put("testPlanYear", object.getString("testPlanYear"));
			} else if (key.equals("settings")) {
				// For settings, object's settings value is JSON text that is parsed and stored as
				// a nested object, so copyOptionalBookFields can read it back with getJSONObject.
				String settings = object.getString("settings");
				resultObj.put(key, new JSONObject(settings));
			} else if (key.equals("updateRequiredOnType")) {
				resultObj.put("updateRequiredOnType", object.getInt("updateRequiredOnType"));
			} else if (key.equals("bookDetailAndSaveSync")) {
				int isBookDetailPopulated = object.getInt("isBookDetailPopulated");
				int isSaveSyncPopulated = object.getInt("isSaveSyncPopulated");
				resultObj.put("isBookDetailPopulated", isBookDetailPopulated);
				resultObj.put("isSaveSyncPopulated", isSaveSyncPopulated);
			} else if (key.equals("subscriptions")) {
				JSONArray subscriptionArray = object.getJSONArray("subscriptions");
				resultObj.put(key, subscriptionArray);

			} else if (key.equals("bookReadStatus")) {
				resultObj.put("bookReadStatus", object.getInt("bookReadStatus"));
			} else if (key.equals("isBookDetailPopulated")) {
				resultObj.put("isBookDetailPopulated", object.getInt("isBookDetailPopulated"));
			} else if (key.equals("pendingInvites")) {
				resultObj.put("pendingInvites",  object.getInt("pendingInvites"));

			}else if (key.equals("isSearchDBEncrypted")) {
				resultObj.put("isSearchDBEncrypted", object.getBoolean("isSearchDBEncrypted"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ContentValues values = new ContentValues();
		values.put("extraParams", resultObj.toString());
		database.update("Library", values, "bookId=?", new String[] { bookId });
	}

	/**
	 * Reads the book's extraParams in the background. It then sets glossaryDefined (true when
	 * bookDetail lacks it), eventMetadata when present, and the first tpSubscriptionId found in
	 * bookDetail's subscriptions. setDefaultLibraryParams then fills missing keys and writes the
	 * row. doInBackground returns the cursor as the task result, so onPostExecute receives it
	 * directly.
	 */
	public void updateLibraryExtras(final String bookId, final JSONObject bookDetail) {
		new ContextAsyncTask<Void, Void, Cursor>() {

			@Override
			protected void onPostExecute(Cursor cursor) {
				if (cursor != null && cursor.getCount() != 0) {
					try {
						cursor.moveToFirst();
						JSONObject extraParams = new JSONObject(cursor.getString(0));
						if (bookDetail.has("glossaryDefined")) {
							extraParams.put("glossaryDefined", bookDetail.optBoolean("glossaryDefined"));
						} else {
							extraParams.put("glossaryDefined", true);
						}
						if (bookDetail.has("eventMetadata")) {
							extraParams.put("eventMetadata", bookDetail.optJSONObject("eventMetadata"));
						}
						if (bookDetail.has("subscriptions")) {
							JSONArray subscriptionArray = bookDetail.getJSONArray("subscriptions");
							for (int i = 0; i < subscriptionArray.length(); i++) {
								JSONObject subscription = subscriptionArray.getJSONObject(i);
								if (subscription.has("tpSubscriptionId")) {
									extraParams.put("tpSubscriptionId", subscription.getString("tpSubscriptionId"));
									break;
								}
							}
						}
						setDefaultLibraryParams(extraParams, bookId);
						Log.d("extraParamsTPYear", extraParams.toString());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cursor.close();
					}
				}
				super.onPostExecute(cursor);
				cursor.close();
			}

			@Override
			protected Cursor doInBackground(Void... params) {
				return database.rawQuery("select extraParams from Library where bookId = ?", new String[] { bookId });
			}
		}.withContext(context).execute();
	}

	/**
	 * Updates status and downloadURL of the AnnotationDownload row matching the annotation id and
	 * fileId. A missing fileId becomes the empty string, which matches rows that
	 * insertAnnotationDownload stored without one. Parsing stops at the first missing required
	 * key, and the update then runs with the defaults of the fields not yet read: 0 status and
	 * empty strings.
	 */
	public void updateAnnotationDownload(JSONObject jsonObject) {
		String fileId = "";
		int status = 0;
		String downloadURL = "";
		String annotationId = "";
		try {
			annotationId = jsonObject.getString("id");
			status = jsonObject.getInt("downloadStatus");
			downloadURL = jsonObject.getString("downloadUrl");
			if (jsonObject.has("fileId")) {
				fileId = jsonObject.getString("fileId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("downloadURL", downloadURL);
		database.update("AnnotationDownload", values, where, new String[] { annotationId, fileId });
	}

	/**
	 * key is the Library column name, used as the ContentValues key.
	 */
	public void updateLibraryField(String bookId, String key, String value) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put(key, value);
		database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * Sets one key in the given extraParams JSON and writes it to UserInfo with no where clause,
	 * so every row receives the same string.
	 */
	private void updateUserExtraParam(String extraParams, String key, String value) {
		ContentValues values = new ContentValues();
		JSONObject resultObj = null;
		try {
			resultObj = new JSONObject(extraParams);
			resultObj.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("extraParams", resultObj.toString());
		database.update("UserInfo", values, null, null);
	}

	/**
	 * Stores a login response as a new UserInfo row, or broadcasts LOGIN_FAILED with the error
	 * text when the response has an error key. Some fields go to columns and the rest into the
	 * extraParams JSON that fetchLoginData reads. On success LOGIN_DATA_FETCHED carries the
	 * response as received, not the stored form.
	 */
	public void saveLoginData(JSONObject serviceResponse) {
		try {

			if (serviceResponse.has("error")) {
				String error = serviceResponse.optString("error");
				broadcastEvent(new NamedPayload("LOGIN_FAILED", error));
			} else {

				JSONObject resultObj = new JSONObject();
				// extraParams takes name from the userName key, while the userName column below is
				// filled from the name key.
				resultObj.put("deviceId", getStringOrEmpty("deviceId", serviceResponse));
				resultObj.put("name", getStringOrEmpty("userName", serviceResponse));
				resultObj.put("organizationCode",
						getStringOrEmpty("organizationCode", serviceResponse));
				resultObj.put("role", getStringOrEmpty("role", serviceResponse));
				resultObj.put("email", getStringOrEmpty("email", serviceResponse));
				resultObj.put("imageUrl", getStringOrEmpty("imageUrl", serviceResponse));
				resultObj.put("altServiceURL",
						getStringOrEmpty("altServiceURL", serviceResponse));
				if (serviceResponse.has("userReference")) {
					resultObj.put("userReference",
							getStringOrEmpty("userReference", serviceResponse));
				}
				if (serviceResponse.has("rapplesModelType")) {
					int rapplesModelType = serviceResponse.getInt("rapplesModelType");
					resultObj.put("rapplesModelType", rapplesModelType);
				}
				ContentValues values = new ContentValues();
				values.put("userName", getStringOrEmpty("name", serviceResponse));
				values.put("userId", getStringOrEmpty("userId", serviceResponse));
				values.put("organization", getStringOrEmpty("orgId", serviceResponse));
				values.put("loggedIn", getBooleanOrDefault("loggedIn", serviceResponse));
				values.put("extraParams", resultObj.toString());
				values.put("accessToken", getStringOrEmpty("accessToken", serviceResponse));
				// userId is the primary key, so a response for a user who already has a row adds
				// nothing; updateLoginData rewrites such a row.
				database.insert("UserInfo", null, values);
				broadcastEvent(new NamedPayload("LOGIN_DATA_FETCHED", serviceResponse));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the UserInfo row of the response's userId with the same field mapping as
	 * saveLoginData and broadcasts LOGIN_DATA_FETCHED with the response. There is no error-key
	 * check here. When no row has that userId nothing is written, but the event is still sent.
	 */
	public void updateLoginData(JSONObject serviceResponse) {
		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put("deviceId", getStringOrEmpty("deviceId", serviceResponse));
			resultObj.put("name", getStringOrEmpty("userName", serviceResponse));
			resultObj.put("organizationCode",
					getStringOrEmpty("organizationCode", serviceResponse));
			resultObj.put("role", getStringOrEmpty("role", serviceResponse));
			resultObj.put("email", getStringOrEmpty("email", serviceResponse));
			resultObj.put("imageUrl", getStringOrEmpty("imageUrl", serviceResponse));
			resultObj.put("altServiceURL", getStringOrEmpty("altServiceURL", serviceResponse));
			if (serviceResponse.has("rapplesModelType")) {
				int rapplesModelType = serviceResponse.getInt("rapplesModelType");
				resultObj.put("rapplesModelType", rapplesModelType);
			}
			if (serviceResponse.has("userReference")) {
				resultObj.put("userReference",
						getStringOrEmpty("userReference", serviceResponse));
			}
			String resultObjString = resultObj.toString();
			String userId = getStringOrEmpty("userId", serviceResponse);
			ContentValues values = new ContentValues();
			values.put("userName", getStringOrEmpty("name", serviceResponse));
			values.put("userId", userId);
			values.put("organization", getStringOrEmpty("orgId", serviceResponse));
			values.put("loggedIn", getBooleanOrDefault("loggedIn", serviceResponse));
			values.put("extraParams", resultObjString);
			values.put("accessToken", getStringOrEmpty("accessToken", serviceResponse));
			String where = "userId = ?";
			database.update("UserInfo", values, where, new String[] { userId });
			broadcastEvent(new NamedPayload("LOGIN_DATA_FETCHED", serviceResponse));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets loggedIn on every UserInfo row, since the update has no where clause, and broadcasts
	 * LOGIN_STATE_FETCHED only when shouldNotify is true.
	 */
	public void setUserLoggedInStatus(Boolean loggedIn, boolean shouldNotify) {
		Log.d("Logout", "setUserLoggedInStatus");
		ContentValues values = new ContentValues();
		values.put("loggedIn", loggedIn);
		database.update("UserInfo", values, null, null);
		if(shouldNotify) {
			broadcastEvent(new NamedPayload("LOGIN_STATE_FETCHED", loggedIn));
		}
		Log.d("Logout", "setUserLoggedInStatus ends");
	}

	/**
	 * Empties the book, annotation, bookmark, download and analytics tables, and also UserInfo and
	 * Membership when clearUserInfo is true. resourceIdMap and filteredTOCData are not in the list
	 * and keep their rows. The deletes run outside a transaction with no catch, so a failure
	 * partway leaves the earlier tables empty and the later ones untouched.
	 */
	public void clearAllData(boolean clearUserInfo) {
		if (clearUserInfo) {
			database.delete("UserInfo", null, null);
			database.delete("Membership", null, null);
		}
		database.delete("Library", null, null);
		database.delete("Annotations", null, null);
		database.delete("AnnotationsText", null, null);
		database.delete("Bookmarks", null, null);
		database.delete("Download", null, null);
		database.delete("Enrichments", null, null);
		database.delete("AssetDownload", null, null);
		database.delete("AnnotationUpload", null, null);
		database.delete("AnnotationDownload", null, null);
		database.delete("AnalyticsData", null, null);
		database.delete("OP1Library", null, null);
	}

	/**
	 * With canRemove true any row with the id is deleted; with false only a row whose inSession
	 * flag is set. A deleted row also loses its AnnotationsText rows. When nothing was deleted,
	 * markAnnotationDeleted sets the deleted flag instead, which hides the row from the listing
	 * fetches and adds it to fetchDeletedAnnotationIds.
	 */
	public void deleteAnnotation(String annotationId, Boolean canRemove) {

		String where = "";
		if(canRemove){
			where = "id= ?";
		}else{
			where = "inSession = '" + String.valueOf(1) + "' AND id= ?";
		}

		if (database.delete("Annotations", where, new String[] { annotationId }) > 0) {
			removeAnnotationText(annotationId);
		} else {
			markAnnotationDeleted(annotationId);
		}
	}

	/**
	 * Returns the number of AnnotationUpload rows deleted for the annotation, or 0 when the delete
	 * fails.
	 */
	public int deleteAnnotationUpload(String annotationId) {
		int delete = 0;
		try {
			String where = "annotationId = ?";
			delete = database.delete("AnnotationUpload", where, new String[] { annotationId });

		} catch (Exception e) {
			e.printStackTrace();
		}
		return delete;
	}

	/**
	 * Returns the number of AnnotationDownload rows deleted for the annotation, or 0 when the
	 * delete fails.
	 */
	public int deleteAnnotationDownload(String annotationId) {
		int delete = 0;
		try {
			String where = "annotationId = ?";
			delete = database.delete("AnnotationDownload", where, new String[] { annotationId });

		} catch (Exception e) {
			e.printStackTrace();
		}
		return delete;
	}

	/**
	 * Soft delete: the row and its texts stay, and hasDirtyBookmarkOrAnnotation counts the row
	 * through deleted = 1.
	 */
	public void markAnnotationDeleted(String annotationId) {
		ContentValues values = new ContentValues();
		values.put("deleted", true);

		database.update("Annotations", values, "id=?", new String[] { annotationId });
	}

	/**
	 * Removes a book's bookmarks, annotations and upload rows, and also its Library and Download
	 * rows when keepLibraryData is false. AnnotationsText and AnnotationDownload rows are not
	 * touched here. A failing delete skips the remaining ones through the catch.
	 */
	public void deleteBookData(String bookId, Boolean keepLibraryData) {
		try {
			final String where = "bookId = ?";
			final String[] whereArgs = new String[] { bookId };
			if (!keepLibraryData) {
				database.delete("Library", where, whereArgs);
				database.delete("Download", where, whereArgs);
			}
			database.delete("Bookmarks", where, whereArgs);
			database.delete("Annotations", where, whereArgs);
			database.delete("AnnotationUpload", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one book's Library row on the thread pool and broadcasts BOOKDETAIL_DATA_FETCHED with
	 * it; queue 0 broadcasts BOOKDETAIL_NO_DATA instead. When no row exists, reading the empty
	 * cursor throws, and the catch ends the task without an event. The object has fetchBookshelf's
	 * keys except encryptionKey, which is not copied here.
	 */
	public void fetchBookDetail(final String bookId, int queue) {
		ContextAsyncTask<Void, Void, Void> task = new ContextAsyncTask<Void, Void, Void>() {
			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {

				String query = "select * from Library where bookId = ?";
				cursor = database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null) {
						cursor.moveToFirst();
						// queue is compared only against 0; any other value takes the data path.
						if (queue == 0) {
							broadcastEvent(new NamedPayload("BOOKDETAIL_NO_DATA", null));
						} else {
							ArrayList<JSONObject> bookshelf = new ArrayList<JSONObject>();
							cursor.moveToFirst();
							JSONObject resultObj = new JSONObject();
							resultObj.put("id", cursor.getString(0));
							resultObj.put("title", cursor.getString(1));
							resultObj.put("cover", cursor.getString(2));
							resultObj.put("isbn", cursor.getString(3));
							resultObj.put("author", cursor.getString(4));
							resultObj.put("expiry", cursor.getString(5));
							resultObj.put("publisher", cursor.getString(6));
							resultObj.put("description", cursor.getString(7));
							resultObj.put("src_url", cursor.getString(8));
							resultObj.put("package_doc_path", cursor.getString(9));
							resultObj.put("download_url", cursor.getString(10));
							resultObj.put("lastReadLocation", cursor.getString(12));
							resultObj.put("groups", cursor.getString(13));
							JSONObject extraObj = new JSONObject(cursor.getString(14));
							copyOptionalBookFields(resultObj, extraObj);
							resultObj.put("downloadStatus", cursor.getInt(15));
							resultObj.put("opcr_url", cursor.getString(16));
							resultObj.put("searchDBDownloadStatus", cursor.getString(17));
							String copyright = cursor.isNull(cursor.getColumnIndex("copyright")) ? "" : cursor.getString(cursor.getColumnIndex("copyright"));
							resultObj.put("copyright", copyright);
							bookshelf.add(resultObj);
							broadcastEvent(new NamedPayload("BOOKDETAIL_DATA_FETCHED", resultObj));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);
			}

		};
		task.withContext(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns {resourceId, type} of the first resourceIdMap row in the book whose linkedResourceId
	 * matches, or {"", ""} when there is none; this reverses the mapping stored by
	 * insertResourceLinks.
	 */
	public String[] getResourceLinkPair(final String linkedResourceId, final String bookId) {
		String resourceId = "";
		String type = "";
		String query = "select resourceId, type from resourceIdMap where bookId = ?"
				+ " AND linkedResourceId = ?";
		Cursor cursor = database.rawQuery(query, new String[] { bookId, linkedResourceId });
		try {
			if (cursor != null && cursor.getCount() != 0) {

				cursor.moveToFirst();
				resourceId = cursor.getString(0);
				type = cursor.getString(1);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return new String[] { resourceId, type };
	}

	/**
	 * Returns {spineId, url} of the first Enrichments row with that id in the book, or two empty
	 * strings. Enrichments has no key, so duplicates can exist and only the first counts.
	 */
	public String[] getEnrichmentSpineAndUrl(final String assetId, final String bookId) {
		String spineId = "";
		String url = "";
		String query = "select spineId, url from Enrichments where bookId = ? AND id = ?";
		Cursor cursor = database.rawQuery(query, new String[] { bookId, assetId });
		try {
			if (cursor != null && cursor.getCount() != 0) {

				cursor.moveToFirst();
				spineId = cursor.getString(0);
				url = cursor.getString(1);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return new String[] { spineId, url };
	}

	/**
	 * Loads a book's annotations not marked deleted, with the fields a listing needs, then starts
	 * processAnnotation to attach stored texts; the final ANNOTATION_DATA_FETCHED comes from that
	 * walk. With no rows it broadcasts ANNOTATION_NO_DATA at once. For hyperlink, voice, file and
	 * highlight rows, applyAnnotationTypeFields merges a few extraParams fields, such as the
	 * highlight color.
	 */
	public void fetchAnnotationListing(final String bookId) {
		ContextAsyncTask<Void, Void, Void> task = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				Integer deleted = 0;
				String query = "SELECT Annotations.id, Annotations.type,Annotations.chapterId, "
						+ "Annotations.topicId,Annotations.extraParams, Annotations.lastModifiedTime FROM Annotations WHERE "
						+ "Annotations.bookId  = ? AND deleted= '" + deleted + "' ";
				cursor = database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						JSONArray annotations = new JSONArray();
						cursor.moveToFirst();
						do {
							JSONObject response = new JSONObject();
							response.put("id", cursor.getString(0));

							String type = cursor.getString(1);
							response.put("type", type);

							response.put("chapterId", cursor.getString(2));
							response.put("topicId", cursor.getString(3));
							JSONObject obj = new JSONObject(cursor.getString(4));
							// type is added to the parsed extraParams because
							// applyAnnotationTypeFields picks its branch from that object, not
							// from the row.
							if (type.equals("hyperlink") || type.equals("voice") || type.equals("file") || type.equals("highlight")) {
								obj.put("type", type);
								applyAnnotationTypeFields(response, obj);
							}
							response.put("lastModifiedTime", cursor.getString(5));

							annotations.put(response);

						} while (cursor.moveToNext());
						// The array is stored on the instance because the walk reads it across
						// several tasks; walking starts at index 0.
						pendingAnnotations = annotations;
						int index = 0;
						processAnnotation(index);
					} else {
						NamedPayload annotationsPayload = new NamedPayload(
								"ANNOTATION_NO_DATA", null);
						broadcastEvent(annotationsPayload);

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);

			}

		};
		task.withContext(context).execute();
	}

	/**
	 * Adds AnnotationsText rows for an annotation's user text. note stores noteText as text,
	 * weblink stores label and url, and hyperlink, voice and file store label; highlight and other
	 * types add nothing. A missing field throws at that point, and rows added before it stay.
	 */
	public void updateAnnotationField(JSONObject object) {
		try {
			String type = object.getString("type");
			String annotationId = object.getString("id");
			if (type.equals("note")) {
				insertAnnotationText(object.getString("noteText"), "text", annotationId);
			} else if (type.equals("weblink")) {
				insertAnnotationText(object.getString("label"), "label", annotationId);
				insertAnnotationText(object.getString("url"), "url", annotationId);

			} else if (type.equals("hyperlink") || type.equals("voice") || type.equals("file")) {
				insertAnnotationText(object.getString("label"), "label", annotationId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call adds a new row, even when a row of that type already exists for the annotation;
	 * updateAnnotationText changes existing rows instead.
	 */
	private void insertAnnotationText(String text, String type, String annotationId) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("annotationId", annotationId);
		values.put("text", text);
		database.insert("AnnotationsText", null, values);
	}

	/**
	 * Changes existing rows of that annotation and type; when none exist, nothing is written.
	 */
	private void updateAnnotationText(String text, String type, String annotationId) {
		ContentValues values = new ContentValues();
		values.put("text", text);
		String where = "annotationId=? AND type=?";
		database.update("AnnotationsText", values, where, new String[] { annotationId, type });
	}

	/**
	 * Merges the type-specific fields of data into the stored extraParams and writes it, with
	 * dirty, to the Annotations row of data's id. dirty is false unless data has isDirty. Parsing
	 * stops at the first failure, and the update still runs with the values gathered so far; an
	 * empty annotationId then matches no row.
	 */
	protected void updateAnnotationRecord(String extraParams, JSONObject data) {
		ContentValues values = new ContentValues();
		JSONObject resultObj = null;
		String annotationId = "";
		Boolean isDirty = false;
		try {
			resultObj = new JSONObject(extraParams);
			applySyncTypeFields(resultObj, data);
			values.put("extraParams", resultObj.toString());
			annotationId = data.getString("id");
			if (data.has("isDirty")) {
				isDirty = data.getBoolean("isDirty");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put("dirty", isDirty);
		String where = "id=?";
		database.update("Annotations", values, where, new String[] { annotationId });
	}

	/**
	 * Reads the annotation's stored extraParams in the background and, on the main thread, merges
	 * data into it through updateAnnotationRecord. The id is read before the task starts, so an
	 * annotation without id throws to the caller unchecked.
	 */
	private void updateAnnotationExtraParams(final JSONObject annotation) {
		try {
			final String annotationId = annotation.getString("id");
			ContextAsyncTask<Void, Void, Void> task = new ContextAsyncTask<Void, Void, Void>() {

				Cursor cursor = null;

				@Override
				protected void onPreExecute() {
					cursor = null;
				}

				@Override
				protected Void doInBackground(Void... params) {
					String query = "select extraParams from Annotations where id = ?";
					cursor = database.rawQuery(query, new String[] { annotationId });
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						if (cursor != null && cursor.getCount() != 0) {
							cursor.moveToFirst();
							do {
								String extraParams = cursor.getString(0);
								updateAnnotationRecord(extraParams, annotation);
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null)
							cursor.close();
						super.onPostExecute(result);
					}
				}
			};
			task.withContext(context).execute();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Copies display fields from an annotation's extraParams into a listing entry according to
	 * obj's type. A highlight's color is its cssClass with op_highlight removed, so
	 * "op_highlightyellow" gives "yellow". selectedText is copied only when the entry lacks it.
	 * voice and file add nothing.
	 */
	private void applyAnnotationTypeFields(JSONObject response, JSONObject obj) {
		try {
			String type = obj.getString("type");
			if (type.equals("hyperlink")) {
				response.put("chapterId", getStringOrEmpty("chapterId", obj));
			} else if (type.equals("voice")) {
			} else if (type.equals("highlight")) {
				if (obj.has("cssClass")) {
					response.put("color", getStringOrEmpty("cssClass", obj).replace("op_highlight", ""));
				}
				if (obj.has("selectedText") && !response.has("selectedText")) {
					response.put("selectedText", getStringOrEmpty("selectedText", obj));
				}
			} else if (type.equals("file")) {
			}
		} catch (Throwable keys) {
			throw sneakyThrow(keys);
		}
	}

	/**
	 * Copies the type-specific fields of data into extraParams according to data's type. It serves
	 * both for storing, in insertAnnotation and updateAnnotationRecord, and for flattening stored
	 * extraParams into a fetched annotation in fetchBookAnnotations. hyperlink needs linkedBookId,
	 * linkedBookTitle, linkedChapterTitle and linkedSpineId, since get throws for a missing key.
	 * voice falls back to -1 and empty strings, and file stores an empty array when files is
	 * missing. Errors are rethrown unchecked.
	 */
	private void applySyncTypeFields(JSONObject extraParams, JSONObject data) {
		try {
			String type = data.getString("type");
			if (type.equals("hyperlink")) {
				extraParams.put("linkedBookId", data.get("linkedBookId"));
				extraParams.put("linkedBookTitle", data.get("linkedBookTitle"));
				extraParams.put("linkedChapterTitle", data.get("linkedChapterTitle"));
				extraParams.put("chapterId", getStringOrEmpty("chapterId", data));
				extraParams.put("linkedSpineId", data.get("linkedSpineId"));
				if (data.has("linkedTopicId")) {
					extraParams.put("linkedTopicId", data.get("linkedTopicId"));
				}
			} else if (type.equals("voice")) {
				extraParams.put("length", getIntOrDefault("length", data));
				extraParams.put("size", getIntOrDefault("size", data));
				extraParams.put("audioId", getStringOrEmpty("audioId", data));
				extraParams.put("downloadUrl", getStringOrEmpty("downloadUrl", data));
			} else if (type.equals("highlight")) {
				if (data.has("cssClass")) {
					extraParams.put("cssClass", getStringOrEmpty("cssClass", data));
				}
				if (data.has("selectedText") && !extraParams.has("selectedText")) {
					extraParams.put("selectedText", getStringOrEmpty("selectedText", data));
				}
			} else if (type.equals("file")) {
				JSONArray files = new JSONArray();
				if (data.has("files")) {
					files = data.getJSONArray("files");
				}
				extraParams.put("files", files);
			}
		} catch (Throwable userInfo) {
			throw sneakyThrow(userInfo);
		}
	}

	/**
	 * Inserts one Annotations row with deleted false, packing userId, rangyId, owner and the
	 * type-specific fields into extraParams, then adds the text rows through
	 * updateAnnotationField. Missing numbers become -1 and missing flags false. A failure before
	 * the insert, including one rethrown by the helpers, is printed and nothing is stored. The
	 * text rows come after the insert, so a failure there leaves the row without some of its
	 * texts.
	 */
	public void insertAnnotation(JSONObject annotationData) {
		try {
			String type = getStringOrEmpty("type", annotationData);
			JSONObject extraParams = new JSONObject();
			extraParams.put("userId", getStringOrEmpty("userId", annotationData));
			extraParams.put("rangyId", getIntOrDefault("rangyId", annotationData));
			extraParams.put("owner", getStringOrEmpty("owner", annotationData));
			if (type.equals("hyperlink") || type.equals("highlight")) {
				applySyncTypeFields(extraParams, annotationData);
			} else if (type.equals("voice")) {
				extraParams.put("length", getIntOrDefault("length", annotationData));
				extraParams.put("size", getIntOrDefault("size", annotationData));
				extraParams.put("audioId", getStringOrEmpty("audioId", annotationData));
				extraParams.put("downloadUrl", getStringOrEmpty("downloadUrl", annotationData));
			} else if (type.equals("file")) {
				JSONArray files = new JSONArray();
				if (annotationData.has("files")) {
					files = annotationData.getJSONArray("files");
				}
				extraParams.put("files", files);
			}

			String extraParamsString = extraParams.toString();

			ContentValues values = new ContentValues();
			values.put("id", getStringOrEmpty("id", annotationData));
			values.put("type", getStringOrEmpty("type", annotationData));
			values.put("groups", getStringOrEmpty("groups", annotationData));
			values.put("startRange", getIntOrDefault("startRange", annotationData));
			values.put("endRange", getIntOrDefault("endRange", annotationData));
			values.put("chapterId", getStringOrEmpty("chapterId", annotationData));
			values.put("topicId", getStringOrEmpty("topicId", annotationData));
			values.put("spineId", getStringOrEmpty("spineId", annotationData));
			values.put("bookId", getStringOrEmpty("bookId", annotationData));
			values.put("dirty", getBooleanOrDefault("isDirty", annotationData));
			values.put("extraParams", extraParamsString);
			values.put("deleted", false);
			values.put("lastModifiedTime", getStringOrEmpty("lastModifiedTime", annotationData));
			values.put("inSession", getBooleanOrDefault("inSession", annotationData));
			database.insert("Annotations", null, values);
			updateAnnotationField(annotationData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates an annotation from data: text rows for the types that have text, extraParams through
	 * an async task for hyperlink, voice, file and highlight, then groups, lastModifiedTime and,
	 * when not null, inSession and dirty on the row. groups and lastModifiedTime are required. The
	 * row update here runs before the async task, and that task later writes dirty again from
	 * data's own isDirty, false when absent.
	 */
	public void updateAnnotation(JSONObject data, Boolean isDirty, Boolean inSession) {
		try {
			ContentValues values = new ContentValues();
			String annotationId = data.getString("id");
			String type = data.getString("type");
			if (type.equals("note")) {
				updateAnnotationText(data.getString("noteText"), "text", annotationId);
			} else if (type.equals("weblink")) {
				updateAnnotationText(data.getString("label"), "label", annotationId);
				updateAnnotationText(data.getString("url"), "url", annotationId);

			} else if (type.equals("hyperlink")) {
				updateAnnotationText(data.getString("label"), "label", annotationId);
				updateAnnotationExtraParams(data);
			} else if (type.equals("voice")) {
				updateAnnotationText(data.getString("label"), "label", annotationId);
				updateAnnotationExtraParams(data);
			} else if (type.equals("file")) {
				updateAnnotationText(data.getString("label"), "label", annotationId);
				updateAnnotationExtraParams(data);
			} else if (type.equals("highlight")) {
				updateAnnotationExtraParams(data);
			}
			if (inSession != null) {
				values.put("inSession", inSession);
			}
			if (isDirty != null) {
				values.put("dirty", isDirty);
			}
			values.put("groups", data.getString("groups"));
			values.put("lastModifiedTime", data.getString("lastModifiedTime"));
			database.update("Annotations", values, "id=?", new String[] { annotationId });
		} catch (Throwable data2) {
			throw sneakyThrow(data2);
		}
	}

	/**
	 * Starts a Download row with every download id at 0; updateDownloadColumn sets them later, and
	 * getDownloadId looks for non-zero ones.
	 */
	public void insertDownloadRow(String bookId, String isbn) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", bookId);
			values.put("downloadId", 0);
			values.put("bookDetailDownloadId", 0);
			values.put("isbn", isbn);
			values.put("saveSyncDownloadId", 0);
			values.put("searchDownloadId", 0);
			database.insert("Download", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the bookIds of all Library rows with the isbn, empty when there are none; on a read
	 * error it returns the ids gathered so far.
	 */
	public ArrayList<String> getBookIdsForIsbn(String isbn) {
		ArrayList<String> bookIds = new ArrayList<String>();
		String query = "Select bookId from Library where isbn = ?";
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		if (cursor != null && cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						bookIds.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} catch (Throwable e) {
				cursor.close();
				return bookIds;
			}
		}
		cursor.close();
		return bookIds;
	}

	/**
	 * Returns the bookId of the first resourceIdMap row with that linkedResourceId, or the empty
	 * string.
	 */
	public String getBookIdForLinkedResource(String linkedResourceId) {
		String query = "select bookId from resourceIdMap where linkedResourceId = ?";
		Cursor cursor = database.rawQuery(query, new String[] { linkedResourceId });
		String bookId = "";
		try {
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return bookId;
				}
				cursor.moveToFirst();
				bookId = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return bookId;
	}

	/**
	 * Returns the isbn's enrichments joined with their AssetDownload rows, or null, not an empty
	 * array, when there are none. The left outer join matches on both isbn and asset id and keeps
	 * enrichments that have no asset download row.
	 */
	public JSONArray getEnrichments(String isbn) {
		String query = "SELECT Enrichments.id, Enrichments.type, Enrichments.widgetId, "
				+ "Enrichments.title, Enrichments.url, Enrichments.thumb, Enrichments.chapterId, "
				+ "Enrichments.topicId, Enrichments.spineId, Enrichments.isbn, Enrichments.widgetType,"
				+ " Enrichments.data_url, Enrichments.fileSize, Enrichments.downloadable, Enrichments.level,"
				+ " Enrichments.launchFile, Enrichments.downloadUrl, Enrichments.extraParams, Enrichments.startRange,"
				+ " AssetDownload.status, AssetDownload.downloadId, Enrichments.bookId" + " FROM " + "Enrichments"
				+ " AS Enrichments "
				+ "LEFT OUTER JOIN AssetDownload ON Enrichments.isbn = AssetDownload.isbn AND Enrichments.id = AssetDownload.assetId" + " WHERE Enrichments.isbn  = ?";

		JSONArray enrichments = null;
		Cursor cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return enrichments;
				}
				enrichments = new JSONArray();
				cursor.moveToFirst();
				do {
					JSONObject response = new JSONObject();
					response.put("id", cursor.getString(0));
					response.put("type", cursor.getString(1));
					response.put("widgetId", cursor.getString(2));
					response.put("title", cursor.getString(3));
					response.put("url", cursor.getString(4));
					response.put("thumb", cursor.getString(5));
					response.put("chapterId", cursor.getString(6));
					response.put("topicId", cursor.getString(7));
					response.put("spineId", cursor.getString(8));
					response.put("isbn", cursor.getString(9));
					response.put("widgetType", cursor.getString(10));
					response.put("data_url", cursor.getString(11));
					response.put("fileSize", cursor.getInt(12));
					// insertEnrichments stores downloadable as text. The empty string means it was
					// absent, and the key is then left out; "true" becomes true and any other text
					// false.
					String downloadable = cursor.getString(13);
					if (!downloadable.equals("")) {
						response.put("downloadable", Boolean.parseBoolean(downloadable));
					}
					response.put("level", cursor.getInt(14));
					response.put("launchFile", cursor.getString(15));
					response.put("downloadUrl", cursor.getString(16));
					response.put("extraParams", cursor.getString(17));
					response.put("startRange", cursor.getInt(18));
					// A stored -1 for status or downloadId is reported as 0.
					response.put("downloadStatus", cursor.getInt(19) == -1 ? 0 : cursor.getInt(19));
					response.put("downloadId", cursor.getInt(20) == -1 ? 0 : cursor.getInt(20));
					response.put("bookId", cursor.getString(21));

					enrichments.put(response);
				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return enrichments;
	}

	/**
	 * Inserts each enrichment in one transaction, tagging it with the given isbn and bookId rather
	 * than values from the JSON. A failing entry is printed and skipped, and the transaction still
	 * commits. With lower true, audio and video download urls are rewritten to zip urls by
	 * rewriteDownloadUrl. Existing rows are not removed here; deleteEnrichments clears an isbn's
	 * rows.
	 */
	public void insertEnrichments(JSONArray enrichments, String isbn, String bookId,
			boolean lower) {
		beginTransaction();
		int enrichmentLength = enrichments.length();
		for (int i = 0; i < enrichmentLength; i++) {
			try {
				JSONObject enrichment = enrichments.getJSONObject(i);

				ContentValues values = new ContentValues();
				values.put("id", getStringOrEmpty("id", enrichment));
				values.put("type", getStringOrEmpty("type", enrichment));
				values.put("widgetId", getStringOrEmpty("widgetId", enrichment));
				values.put("title", getStringOrEmpty("title", enrichment));
				values.put("url", getStringOrEmpty("url", enrichment));
				values.put("thumb", getStringOrEmpty("thumb", enrichment));
				values.put("chapterId", getStringOrEmpty("chapterId", enrichment));
				values.put("topicId", getStringOrEmpty("topicId", enrichment));
				values.put("spineId", getStringOrEmpty("spineId", enrichment));
				values.put("isbn", isbn);
				values.put("widgetType", getStringOrEmpty("widgetType", enrichment));
				values.put("data_url", getStringOrEmpty("data_url", enrichment));
				values.put("fileSize", getIntOrDefault("fileSize", enrichment));
				values.put("downloadable", getStringOrEmpty("downloadable", enrichment));
				values.put("level", getIntOrDefault("level", enrichment));
				values.put("launchFile", getStringOrEmpty("launchFile", enrichment));
				String downloadUrl = rewriteDownloadUrl(lower, getStringOrEmpty("downloadUrl", enrichment),
						getStringOrEmpty("widgetType", enrichment));
				values.put("downloadUrl",downloadUrl);

				values.put("extraParams", "");
				values.put("startRange", getIntOrDefault("startRange", enrichment));
				values.put("bookId", bookId);
				database.insert("Enrichments", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setTransactionSuccessful();
		endTransaction();
	}

	public void deleteEnrichments(String isbn) {
		try {
			String where = "isbn = ?";
			database.delete("Enrichments", where, new String[] { isbn });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only when convertUrlToZip is set, swaps the extension to zip: for a url containing .mp3 with
	 * widget type widget-audio, or .mp4 with widget-video, in any case. replace changes every
	 * occurrence of the letters, so "media/mp3/a.mp3" becomes "media/zip/a.zip". Other urls come
	 * back unchanged.
	 */
	private String rewriteDownloadUrl(boolean convertUrlToZip, String url, String widgetType) {
		if (convertUrlToZip) {
			if (url.contains(".mp3") && widgetType.equalsIgnoreCase("widget-audio")) {
				url = url.replace("mp3", "zip");
			} else if (url.contains(".mp4") && widgetType.equalsIgnoreCase("widget-video")) {
				url = url.replace("mp4", "zip");
			}
		}
		return url;
	}


	/**
	 * Queues an asset download with status 1 and downloadId 0; fetchAssetDownloadsPending picks up
	 * rows with status 1 or 2. Every key read here is required, and a missing one skips the
	 * insert.
	 */
	public void insertAssetDownload(JSONObject assetData) {
		try {
			ContentValues values = new ContentValues();
			values.put("isbn", assetData.getString("isbn"));
			values.put("downloadId", 0);
			values.put("assetId", assetData.getString("id"));
			values.put("type", assetData.getString("type"));
			values.put("title", assetData.getString("title"));
			values.put("status", 1);
			values.put("size", assetData.getInt("fileSize"));
			values.put("downloadURL", assetData.getString("downloadUrl"));
			values.put("widgetId", assetData.getString("widgetId"));
			values.put("bookId", assetData.getString("bookId"));
			database.insert("AssetDownload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds an AnnotationUpload row whose url comes from the downloadUrl key. bookId, id, status
	 * and isDirty are required, and a missing one skips the insert.
	 */
	public void insertAnnotationUpload(JSONObject uploadAnnotation) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", uploadAnnotation.getString("bookId"));
			values.put("annotationId", uploadAnnotation.getString("id"));
			values.put("status", uploadAnnotation.getString("status"));
			values.put("isDirty", uploadAnnotation.getBoolean("isDirty"));
			values.put("url", getStringOrEmpty("downloadUrl", uploadAnnotation));
			values.put("fileId", getStringOrEmpty("fileId", uploadAnnotation));
			values.put("extraParams", "");
			database.insert("AnnotationUpload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an AnnotationDownload row with downloadId 0. A missing fileId or downloadUrl is stored
	 * as the empty string, which updateAnnotationDownload and the status updates then match.
	 */
	public void insertAnnotationDownload(JSONObject downloadAnnotationData) {
		try {
			ContentValues values = new ContentValues();
			values.put("bookId", downloadAnnotationData.getString("bookId"));
			values.put("annotationId", downloadAnnotationData.getString("id"));
			values.put("status", downloadAnnotationData.getInt("downloadStatus"));
			values.put("downloadId", 0);
			values.put("fileId",
					downloadAnnotationData.has("fileId") ? downloadAnnotationData.getString("fileId") : "");
			values.put("downloadURL",
					downloadAnnotationData.has("downloadUrl") ? downloadAnnotationData.getString("downloadUrl") : "");
			values.put("extraParams", "");
			database.insert("AnnotationDownload", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks every upload row of the annotation as status 1 and not dirty, which takes them out of
	 * fetchUploadAnnotations.
	 */
	public void markUploadSynced(String annotationId) {
		String where = "annotationId = ?";
		ContentValues values = new ContentValues();
		values.put("status", 1);
		values.put("isDirty", false);
		database.update("AnnotationUpload", values, where, new String[] { annotationId });
	}

	/**
	 * Puts every upload row of the annotation back into the dirty set with status 0.
	 */
	public void markUploadDirty(String annotationId) {
		String where = "annotationId = ?";
		ContentValues values = new ContentValues();
		values.put("isDirty", true);
		values.put("status", 0);
		database.update("AnnotationUpload", values, where, new String[] { annotationId });
	}

	/**
	 * Same as markUploadDirty, but only for the row with the given fileId.
	 */
	public void markUploadPendingFile(String annotationId, String fileId) {
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", 0);
		values.put("isDirty", true);
		database.update("AnnotationUpload", values, where, new String[] { annotationId, fileId });
	}

	/**
	 * A downloadId of 0 leaves the stored one unchanged, and only status is written.
	 */
	public void updateAssetDownloadStatus(String isbn, String assetId, int status,
			final long downloadId) {
		String where = "isbn = ? AND assetId= ?";
		ContentValues values = new ContentValues();
		values.put("status", status);
		if (downloadId != 0) {
			values.put("downloadId", downloadId);
		}
		database.update("AssetDownload", values, where, new String[] { isbn, assetId });
	}

	/**
	 * Sets status on the upload row of one annotation and fileId; isDirty is left as it is.
	 */
	public void updateAnnotationUploadStatus(String annotationId, int status, String fileId) {
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		values.put("status", status);
		database.update("AnnotationUpload", values, where, new String[] { annotationId, fileId });
	}

	/**
	 * downloadStatus is required and downloadId is optional; without downloadStatus nothing is
	 * written.
	 */
	public void updateAnnotationDownloadStatus(String annotationId, JSONObject object,
			String fileId) {
		String where = "annotationId = ? AND fileId= ?";
		ContentValues values = new ContentValues();
		try {
			if (object.has("downloadId")) {
				values.put("downloadId", object.getInt("downloadId"));
			}
			values.put("status", object.getInt("downloadStatus"));
			database.update("AnnotationDownload", values, where, new String[] { annotationId, fileId });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * type separates the lists: fetchAnalyticsList reads type analytics and fetchQuizAnalyticsList
	 * reads type quiz.
	 */
	public void insertAnalyticsData(String type, String data) {
		try {
			ContentValues values = new ContentValues();
			values.put("data", data);
			values.put("type", type);
			database.insert("AnalyticsData", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every AssetDownload row of the isbn; a failure is printed and not passed on.
	 */
	public void deleteAssetDownloadsForIsbn(String isbn) {
		try {
			String where = "isbn = ?";
			database.delete("AssetDownload", where, new String[] { isbn });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * id is an int joined into the where clause; it is the keyId that the analytics lists hand out
	 * as id.
	 */
	public void deleteAnalyticsData(int id) {

		String where = "keyId = " + id;
		int result = database.delete("AnalyticsData", where, null);
		Log.d("reader", "result" + result);
	}

	/**
	 * Returns the number of AssetDownload rows removed for that isbn and asset, or 0 when the
	 * delete fails.
	 */
	public int deleteAssetDownload(String assetId, String isbn) {
		int delete = 0;
		try {
			String where = "isbn = ? AND assetId= ?";
			delete = database.delete("AssetDownload", where, new String[] { isbn, assetId });

		} catch (Exception e) {
			e.printStackTrace();
		}
		return delete;
	}

	/**
	 * Broadcasts DOWNLOADABLE_RECORDINGS_FETCHED with every AnnotationDownload row whose status is
	 * 1 or 2, read by position in onCreate's column order; with none, nothing is sent. The status
	 * literals are text and compare to the stored integers under numeric affinity.
	 */
	public void fetchRecordingDownloadsPending() {
		ContextAsyncTask<Void, Void, Void> recordingDownloadTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from AnnotationDownload where status = '2' or status = '1'";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						ArrayList<JSONObject> downloadArray = new ArrayList<JSONObject>();
						do {
							JSONObject response = new JSONObject();
							response.put("bookId", cursor.getString(0));
							response.put("id", cursor.getString(1));
							response.put("downloadId", cursor.getInt(2));
							response.put("status", cursor.getInt(3));
							response.put("download_url", cursor.getString(4));
							response.put("fileId", cursor.getString(5));
							downloadArray.add(response);
						} while (cursor.moveToNext());
						broadcastEvent(new NamedPayload("DOWNLOADABLE_RECORDINGS_FETCHED", downloadArray));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}

					super.onPostExecute(result);
				}
			}
		};
		recordingDownloadTask.withContext(context).execute();
	}

	/**
	 * Broadcasts DOWNLOADABLE_ASSETS_FETCHED with every AssetDownload row whose status is 1 or 2;
	 * with none, nothing is sent. Status goes out as text under downloadStatus, and assetId under
	 * id.
	 */
	public void fetchAssetDownloadsPending() {
		ContextAsyncTask<Void, Void, Void> assetDownloadTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from AssetDownload where status = '2' or status = '1'";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						ArrayList<JSONObject> downloadArray = new ArrayList<JSONObject>();
						do {
							JSONObject response = new JSONObject();
							response.put("bookId", cursor.getString(0));
							response.put("downloadId", cursor.getInt(1));
							response.put("id", cursor.getString(2));
							response.put("type", cursor.getString(3));
							response.put("title", cursor.getString(4));
							response.put("downloadStatus", cursor.getString(5));
							response.put("fileSize", cursor.getInt(6));
							response.put("downloadUrl", cursor.getString(7));
							response.put("widgetId", cursor.getString(8));
							response.put("isbn", cursor.getString(9));
							downloadArray.add(response);
						} while (cursor.moveToNext());
						broadcastEvent(new NamedPayload("DOWNLOADABLE_ASSETS_FETCHED", downloadArray));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}

					super.onPostExecute(result);
				}
			}
		};
		assetDownloadTask.withContext(context).execute();
	}

	/**
	 * Sets the book's downloadStatus; countBooksDownloading treats 1 up to 3 as in progress, and
	 * isBookDownloaded looks for exactly 1.
	 */
	public void updateDownloadStatus(Integer status, String bookId) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("downloadStatus", status);
		database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * isSearchDbDownloaded looks for the value 1 in this column.
	 */
	public void updateSearchDbStatus(Integer status, String bookId) {
		String where = "bookId = ?";
		ContentValues values = new ContentValues();
		values.put("searchDBDownloadStatus", status);
		database.update("Library", values, where, new String[] { bookId });
	}

	/**
	 * hasBookmarks runs first, and hasAnnotations only when it returns false. Annotations marked
	 * deleted still count, since neither query filters on deleted.
	 */
	public boolean hasBookmarkOrAnnotation(String bookId) {
		return hasBookmarks(bookId) || hasAnnotations(bookId);
	}

	private boolean hasAnnotations(String bookId) {
		String query = "Select * from Annotations where bookId = ?";
		Cursor cursor = database.rawQuery(query, new String[] { bookId });
		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	private boolean hasBookmarks(String bookId) {
		String query = "Select * from Bookmarks where bookId = ?";
		Cursor cursor = database.rawQuery(query, new String[] { bookId });
		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * True when the book's first Bookmarks row is dirty, or when any of its annotations is dirty
	 * or soft-deleted. A clean bookmark row falls through to the annotation check.
	 */
	public boolean hasDirtyBookmarkOrAnnotation(String bookId) {
		String query = "Select dirty from Bookmarks where bookId = ?";
		Cursor cursor = database.rawQuery(query, new String[] { bookId });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			boolean dirty = cursor.getInt(0) > 0 ? true : false;
			cursor.close();
			if (dirty) {
				return dirty;
			}
		}
		cursor.close();
		String query2 = "Select * from Annotations where (dirty = '1' OR deleted = '1') AND bookId = ?";
		Cursor cursor2 = database.rawQuery(query2, new String[] { bookId });
		if (cursor2.getCount() > 0) {
			cursor2.close();
			return true;
		}
		cursor2.close();
		return false;
	}

	/**
	 * Finds annotations across all books, not marked deleted, that have a label or text row
	 * containing searchText. When nothing matches, the event carries an empty list. The text is
	 * wrapped in % for LIKE, so % and _ inside searchText act as wildcards, and SQLite's LIKE
	 * ignores case only for ASCII letters.
	 */
	public void fetchAnnotationSearchResults(final String searchText) {
		ContextAsyncTask<Void, Void, Void> searchTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select id from Annotations where id In (select annotationId from AnnotationsText where text like ? AND (type = 'label' OR type = 'text' )) AND deleted = 0";
				cursor = database.rawQuery(query, new String[] { "%" + searchText + "%" });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						ArrayList<JSONObject> annotationArray = new ArrayList<JSONObject>();
						cursor.moveToFirst();
						do {
							JSONObject response = new JSONObject();
							response.put("id", cursor.getString(0));
							annotationArray.add(response);
						} while (cursor.moveToNext());
						broadcastEvent(new NamedPayload("annotationsSearchResultsFetched", annotationArray));

					} else {
						broadcastEvent(new NamedPayload("annotationsSearchResultsFetched", new ArrayList<JSONObject>()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				super.onPostExecute(result);
			}

		};
		searchTask.withContext(context).execute();
	}

	/**
	 * Joins every Download row with its Library row and broadcasts DOWNLOAD_DATA_FETCHED, with an
	 * empty list when there are no rows. Download columns are read by position 0 to 5, which holds
	 * because Download comes first in SELECT *. Title and cover are found by name and are null
	 * when the book has no Library row.
	 */
	public void fetchDownloads() {
		ContextAsyncTask<Void, Void, Void> downloadTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;
			ArrayList<JSONObject> downloadArray = new ArrayList<JSONObject>();
			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (database == null) {
					return null;
				}
				String query = "SELECT * FROM " + "Download" + " LEFT OUTER JOIN " + "Library"
						+ " ON " + "Download" + "." + "bookId" + " = " + "Library" + "." + "bookId";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							JSONObject response = new JSONObject();
							response.put(IntentKeys.bookIdKey, cursor.getString(0));
							response.put(IntentKeys.downloadIdKey, cursor.getLong(1));
							response.put(IntentKeys.bookDetailDownloadIdKey, cursor.getLong(2));
							response.put(IntentKeys.saveSyncDownloadIdKey, cursor.getLong(3));
							response.put(IntentKeys.searchDownloadIdKey, cursor.getLong(4));
							response.put(IntentKeys.isbnKey, cursor.getString(5));
							response.put(IntentKeys.bookTitleKey, cursor.getString(cursor.getColumnIndexOrThrow("bookTitle")));
							response.put(IntentKeys.bookCoverKey, cursor.getString(cursor.getColumnIndexOrThrow("cover")));
							downloadArray.add(response);
						} while (cursor.moveToNext());

					}
					NamedPayload downloadsPayload = new NamedPayload(
							"DOWNLOAD_DATA_FETCHED", downloadArray);
					broadcastEvent(downloadsPayload);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					super.onPostExecute(result);
				}

			}

		};

		downloadTask.withContext(context).execute();

	}

	/**
	 * The argument is compared with the isbn column. COUNT(*) returns one row even for zero
	 * matches, so moveToFirst succeeds and 0 is read.
	 */
	public int countDownloads(final String bookId) {
		int count = 0;
		Cursor cursor = null;
		String query = "SELECT COUNT(*) FROM " + "Download" + " WHERE " + "isbn" + " = ?";
		Log.d("","query :: "+query);
		cursor = database.rawQuery(query, new String[] { bookId });
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("","query downloadId :: "+count);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}


	/**
	 * The argument is compared with isbn; returns the downloadId of the first row with a non-zero
	 * id. With no such row, reading the empty cursor throws out of this method, since only a
	 * finally block is attached.
	 */
	public int getDownloadId(final String bookId) {
		int downloadId = 0;
		Cursor cursor = null;
		String query = "SELECT downloadId FROM " + "Download" + " WHERE " + "isbn" + " = ? AND downloadId <> 0 " ;
		Log.d("","query :: "+query);
		cursor = database.rawQuery(query, new String[] { bookId });
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				downloadId = cursor.getInt(cursor.getColumnIndex("downloadId"));
				Log.d("","query downloadId :: "+downloadId);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return downloadId;
	}


	/**
	 * Counts Library books with the isbn whose downloadStatus is 1, 2 or 3; rows with statuses 0,
	 * 1, 3 and 4 give 2.
	 */
	public int countBooksDownloading(final String isbn) {
		int count = 0;
		Cursor cursor = null;
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ?"
				+ " AND downloadStatus >= 1 AND downloadStatus < 4";
		Log.d("","query :: "+query);
		cursor = database.rawQuery(query, new String[] { isbn });
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("","query count :: "+count);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * True when another book with the isbn, not bookId itself, has downloadStatus 1 or higher.
	 */
	public Boolean hasOtherDownloadedBook(final String isbn, final String bookId) {
		int count = 0;
		Cursor cursor = null;
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND bookId <> ?"
				+ " AND downloadStatus >= 1";
		Log.d("","query :: "+query);
		cursor = database.rawQuery(query, new String[] { isbn, bookId });
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("","query count :: "+count);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count != 0;
	}

	/**
	 * The argument is matched against isbn; true when any book with it has downloadStatus exactly
	 * 1.
	 */
	public Boolean isBookDownloaded(final String bookId) {
		int count = 0;
		Cursor cursor = null;
		String query = "SELECT COUNT(*) FROM Library WHERE isbn = ? AND downloadStatus = 1";
		Log.d("","query :: "+query);
		cursor = database.rawQuery(query, new String[] { bookId });
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("","query count :: "+count);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count != 0;
	}

	/**
	 * The argument is matched against isbn; true when any book with it has searchDBDownloadStatus
	 * exactly 1.
	 */
	public Boolean isSearchDbDownloaded(final String bookId) {
		int count = 0;
		Cursor cursor = null;
		String query = "SELECT count(*) FROM "+"Library"+" WHERE "+"isbn"+" = ? AND "+"searchDBDownloadStatus"+" = 1 ";
		Log.d("","query :: "+query);
		cursor = database.rawQuery(query, new String[] { bookId });
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				count = cursor.getInt(0);
				Log.d("","query count :: "+count);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count > 0 ? true:false;
	}

	/**
	 * Applies a book detail response to its Library row. urls, groups and opcr_url go to columns,
	 * lastReadLocation is cleared to the empty string, resourceLinkMap replaces the book's
	 * resourceIdMap rows, and updateLibraryExtras then merges extraParams in the background. The
	 * finally block broadcasts BOOKDETAIL_DATA_FETCHED with the input object in every case,
	 * including after a caught error.
	 */
	public void updateBookDetail(JSONObject jsonObject, String bookId) {
		try {
			// A lastReadLocation that is not a JSON object throws here, before any write; the
			// string built from it is discarded.
			if(jsonObject.has("lastReadLocation")){
				jsonObject.getJSONObject("lastReadLocation").toString();
			}

			String groupsStr = "";
			if(jsonObject.has("groups")){
				// groups must be a JSON array and is stored as its serialized text.
				groupsStr = jsonObject.getJSONArray("groups").toString();
			}

			ContentValues values = new ContentValues();
			values.put("url", getStringOrEmpty("src_url",jsonObject));
			values.put("packageDocumentPath", getStringOrEmpty("package_doc_path", jsonObject));
			values.put("downloadURL", getStringOrEmpty("download_url", jsonObject));
			values.put("lastReadLocation", "");
			values.put("groups", groupsStr);
			values.put("opcr_url", getStringOrEmpty("opcr_url", jsonObject));
			insertResourceLinkMap(jsonObject, bookId);
			database.update("Library", values, "bookId=?", new String[] { bookId });
			updateLibraryExtras(bookId, jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			broadcastEvent(new NamedPayload("BOOKDETAIL_DATA_FETCHED", jsonObject));

		}

	}

	/**
	 * Observable's setChanged and clearChanged are protected; overriding them as public lets
	 * broadcastEvent call them from the outer class.
	 */
	class ChangeNotifier extends Observable {

		@Override
		public void setChanged() {
			super.setChanged();
		}

		@Override
		public void clearChanged() {
			super.clearChanged();
		}
	}

	/**
	 * Observers receive each NamedPayload through update, on the thread that calls broadcastEvent.
	 */
	public void addObserver(Observer observer) {
		notifier.addObserver(observer);
	}

	public synchronized void removeObserver(Observer observer) {
		notifier.deleteObserver(observer);
	}

	/**
	 * A null database triggers createInstance before the transaction is started.
	 */
	public void beginTransaction() {
		if (database == null) {
			createInstance(context);
			// The instance built by createInstance can be a different object; only its database
			// handle is taken over here.
			database = instance.database;
		}
		// Must be paired with endTransaction; the work commits only when setTransactionSuccessful
		// ran in between, and otherwise endTransaction rolls it back.
		database.beginTransaction();

	}

	public void setTransactionSuccessful() {

		database.setTransactionSuccessful();

	}

	public void endTransaction() {

		database.endTransaction();

	}

	/**
	 * setChanged comes first because Observable.notifyObservers does nothing unless the changed
	 * flag is set. Observers run synchronously on the calling thread, which is the main thread for
	 * results sent from onPostExecute. The method is synchronized, so broadcasts from one instance
	 * do not interleave.
	 */
	public synchronized void broadcastEvent(NamedPayload payload) {
		try {
			notifier.setChanged();
			notifier.notifyObservers(payload);
			notifier.clearChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Puts one AnnotationsText row back onto the annotation according to the annotation's type. A
	 * note takes any row as noteText, a weblink takes label or url, and hyperlink, voice and file
	 * take only label; other types ignore the row.
	 */
	private void putAnnotationText(JSONObject annotation, String type, String text) {
		try {
			String annotationType = annotation.getString("type");
			if (annotationType.equals("note")) {
				annotation.put("noteText", text);
			} else if (annotationType.equals("weblink")) {
				if (type.equals("label")) {
					annotation.put("label", text);
				} else if (type.equals("url")) {
					annotation.put("url", text);
				}

			} else if (annotationType.equals("hyperlink") || annotationType.equals("voice") || annotationType.equals("file")) {
				if (type.equals("label")) {
					annotation.put("label", text);
				}
			}
		} catch (Throwable annotations) {
			throw sneakyThrow(annotations);
		}
	}

	/**
	 * Fills default extraParams keys into each Library row during the version 11 upgrade. The read
	 * uses the upgrade's db handle in the background, while each write goes through
	 * setDefaultLibraryParams and the database field.
	 */
	private void migrateExtraParams(SQLiteDatabase db) throws JSONException {
		ContextAsyncTask<Void,Void,Void> extraParamsTask =new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;
			@Override
			protected void onPreExecute() {
				cursor = null;
			}
			@Override
			protected Void doInBackground(Void... params) {
				String query = "SELECT extraParams , bookId FROM Library";
				cursor = db.rawQuery(query, null);
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount()!=0) {
						Log.d("","cursor "+cursor.getCount());
						cursor.moveToFirst();
						do {
							String extraParams = cursor.getString(0);
							String bookId = cursor.getString(1);
							JSONObject extraParamsObject = new JSONObject(extraParams);
							setDefaultLibraryParams(extraParamsObject,bookId);

						} while (cursor.moveToNext());
					}else{
						Log.d("","cursor "+cursor.getCount());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					if(cursor != null)
						cursor.close();
					super.onPostExecute(result);
				}
			}
		};
		extraParamsTask.withContext(context).execute();
	}

	/**
	 * Broadcasts BOOKMARKS_FETCHED once per Bookmarks row of the book, with the parsed array and
	 * its dirty flag. With no row, or when parsing fails, BOOKMARKS_NOT_FETCHED is sent instead.
	 * saveBookmark keeps one row per book, so one event follows when only it writes the table.
	 */
	public void fetchBookmarks(final String bookId) {

		ContextAsyncTask<Void, Void, Void> bookmarksTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String query = "select * from Bookmarks where bookId = ?";
				cursor = database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							JSONObject bookmarks = new JSONObject();
							String data = cursor.getString(1);
							bookmarks.put("bookmarksData", new JSONArray(data));
							bookmarks.put("isDirty", cursor.getInt(2) > 0 ? true : false);
							NamedPayload bookmarkPayload = new NamedPayload("BOOKMARKS_FETCHED",
									bookmarks);
							broadcastEvent(bookmarkPayload);

						} while (cursor.moveToNext());
					} else {
						NamedPayload bookmarkPayload = new NamedPayload("BOOKMARKS_NOT_FETCHED");
						broadcastEvent(bookmarkPayload);
					}
				} catch (Exception e) {
					e.printStackTrace();
					NamedPayload bookmarkPayload = new NamedPayload("BOOKMARKS_NOT_FETCHED");
					broadcastEvent(bookmarkPayload);
				} finally {
					if (cursor != null)
						cursor.close();
					super.onPostExecute(result);
				}
			}
		};
		bookmarksTask.withContext(context).execute();
	}

	/**
	 * Loads the book's annotations not marked deleted with every column, flattening userId,
	 * rangyId, owner and the type-specific extraParams fields into each object. It then starts the
	 * processAnnotation walk that ends in ANNOTATION_DATA_FETCHED, or sends ANNOTATION_NO_DATA
	 * when there are no rows. groups must be stored as a JSON array and owner must be present; a
	 * row breaking either ends the whole fetch in the catch with no event.
	 */
	public void fetchBookAnnotations(final String bookId) {
		ContextAsyncTask<Void, Void, Void> task = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				Integer deleted = 0;
				String query = "SELECT Annotations.id, Annotations.type, Annotations.groups, "
						+ "Annotations.startRange, Annotations.endRange, Annotations.chapterId, "
						+ "Annotations.topicId, Annotations.spineId, Annotations.bookId, "
						+ "Annotations.dirty, Annotations.extraParams, Annotations.deleted, "
						+ "Annotations.inSession, Annotations.lastModifiedTime FROM Annotations WHERE "
						+ "Annotations.bookId  = ? AND deleted= '" + deleted + "' ";
				cursor = database.rawQuery(query, new String[] { bookId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						JSONArray annotations = new JSONArray();
						cursor.moveToFirst();
						do {
							JSONObject response = new JSONObject();
							response.put("id", cursor.getString(0));
							String type = cursor.getString(1);
							response.put("type", type);
							response.put("groups", new JSONArray(cursor.getString(2)));
							response.put("startRange", cursor.getInt(3));
							response.put("endRange", cursor.getInt(4));
							response.put("chapterId", cursor.getString(5));
							response.put("topicId", cursor.getString(6));
							response.put("spineId", cursor.getString(7));
							response.put("bookId", cursor.getString(8));
							response.put("isDirty", cursor.getInt(9) > 0 ? true : false);

							JSONObject obj = new JSONObject(cursor.getString(10));
							if (obj.has("userId")) {
								response.put("userId", obj.getString("userId"));
							}
							if (obj.has("rangyId")) {
								response.put("rangyId", obj.getInt("rangyId"));
							}
							response.put("owner", obj.getString("owner"));

							// applySyncTypeFields runs here in the other direction, from the
							// stored extraParams into the response, with type added so it picks
							// the right branch.
							if (type.equals("hyperlink") || type.equals("voice") || type.equals("file") || type.equals("highlight")) {
								obj.put("type", type);
								applySyncTypeFields(response, obj);
							}
							response.put("deleted", (cursor.getInt(11) > 0) ? true : false);
							response.put("inSession", (cursor.getInt(12) > 0) ? true : false);
							response.put("lastModifiedTime", cursor.getString(13));
							annotations.put(response);

						} while (cursor.moveToNext());
						pendingAnnotations = annotations;
						int index = 0;
						processAnnotation(index);
					} else {
						NamedPayload annotationsPayload = new NamedPayload(
								"ANNOTATION_NO_DATA", null);
						broadcastEvent(annotationsPayload);

					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);

			}

		};
		task.withContext(context).execute();
	}

	// Walks the fetched annotations one by one, loading the stored texts of each non-highlight annotation.
	public void processAnnotation(final Integer index) {
		try {
			// For [note, highlight, weblink]: index 0 loads texts in a task, index 1 is a
			// highlight and moves on at once, index 2 loads texts, and index 3 is past the end and
			// broadcasts the whole array.
			if (index > pendingAnnotations.length() - 1) {
				broadcastEvent(new NamedPayload("ANNOTATION_DATA_FETCHED",
						pendingAnnotations));
				return;
			}
			final JSONObject annotation = pendingAnnotations.getJSONObject(index);
			// Highlights get no AnnotationsText rows from updateAnnotationField, so they skip the
			// query.
			if (!annotation.getString("type").equals("highlight")) {
				loadAnnotationTexts(annotation, index);
			} else {
				processAnnotation(index + 1);
			}
		} catch (Throwable annotations) {
			throw sneakyThrow(annotations);
		}
	}

	/**
	 * Queries the annotation's AnnotationsText rows, puts each onto the annotation object in
	 * pendingAnnotations through putAnnotationText, then continues the walk at the next index. If
	 * putting a text throws, the catch ends this task without calling processAnnotation, so the
	 * walk stops and ANNOTATION_DATA_FETCHED is not sent.
	 */
	public void loadAnnotationTexts(final JSONObject annotation, final Integer index) {
		final Integer next = index + 1;
		ContextAsyncTask<Void, Void, Void> task = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				String annotationId = "";
				try {
					annotationId = annotation.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String query = "select * from AnnotationsText where annotationId = ?";
				cursor = database.rawQuery(query, new String[] { annotationId });
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						do {
							// Columns 1 and 3 are type and text in AnnotationsText's column order.
							String type = cursor.getString(1);
							String annotationText = cursor.getString(3);
							putAnnotationText(annotation, type, annotationText);
						} while (cursor.moveToNext());
						processAnnotation(next);
					}else{
						processAnnotation(next);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);
			}
		};
		task.withContext(context).execute();
	}

	/**
	 * Broadcasts deletedAnnotationsFetched with the ids of the soft-deleted annotations across all
	 * books, or an empty list when there are none.
	 */
	public void fetchDeletedAnnotationIds() {
		ContextAsyncTask<Void, Void, Void> annoFetchTask = new ContextAsyncTask<Void, Void, Void>() {

			Cursor cursor = null;

			@Override
			protected void onPreExecute() {
				cursor = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
			    String query = "select id from Annotations where deleted = '1'";
				cursor = database.rawQuery(query, null);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					ArrayList<String> annotations = new ArrayList<String>();
					if (cursor != null && cursor.getCount() != 0) {

						cursor.moveToFirst();
						do {
							String id = cursor.getString(0);
							annotations.add(id);

						} while (cursor.moveToNext());
					}
					NamedPayload annoPayload = new NamedPayload(
							"deletedAnnotationsFetched", annotations);
					broadcastEvent(annoPayload);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}
				super.onPostExecute(result);
			}
		};
		annoFetchTask.withContext(context).execute();
	}

	/**
	 * Removes every AnnotationsText row of the annotation, whatever its type.
	 */
	private void removeAnnotationText(String annotationId) {
		String where = "annotationId= ?";
		database.delete("AnnotationsText", where, new String[] { annotationId });
	}

	/**
	 * Returns the queued analytics rows as objects with id, data and type, where id is the keyId
	 * that deleteAnalyticsData takes. The list is empty when there are none and holds the rows
	 * read so far after an error.
	 */
	public ArrayList<JSONObject> fetchAnalyticsList() {
		String query = "select * from AnalyticsData where type = 'analytics'";
		ArrayList<JSONObject> AnalyticsArray = new ArrayList<JSONObject>();
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return AnalyticsArray;
				}

				cursor.moveToFirst();
				do {
					JSONObject response = new JSONObject();
					response.put("id", cursor.getInt(0));
					response.put("data", cursor.getString(1));
					response.put("type", cursor.getString(2));
					AnalyticsArray.add(response);
				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return AnalyticsArray;
	}

	/**
	 * Same as fetchAnalyticsList, for rows of type quiz.
	 */
	public ArrayList<JSONObject> fetchQuizAnalyticsList() {
		String query = "select * from AnalyticsData where type = 'quiz'";
		ArrayList<JSONObject> AnalyticsArray = new ArrayList<JSONObject>();
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (cursor != null) {
				if (cursor.getCount() == 0) {
					return AnalyticsArray;
				}

				cursor.moveToFirst();
				do {
					JSONObject response = new JSONObject();
					response.put("id", cursor.getInt(0));
					response.put("data", cursor.getString(1));
					response.put("type", cursor.getString(2));
					AnalyticsArray.add(response);
				} while (cursor.moveToNext());

			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return AnalyticsArray;
	}

	/**
	 * Rethrows any throwable without declaring it: T is inferred as RuntimeException at each call
	 * site and the cast is erased, so checked exceptions such as JSONException pass through
	 * unchanged. The declared return type lets callers write throw sneakyThrow(e), so the compiler
	 * sees that branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
