/*
 * Runs LIKE searches against a SQLCipher-encrypted database held as a process-wide singleton, and
 * reports rows to observers as named JSON payloads. initialize stores the file name and key in
 * static fields, loads the native libraries and builds the instance, whose constructor opens the
 * database; getInstance returns that instance afterwards, and null before initialize or after
 * release. Each search method starts a task that runs its query in doInBackground, then in
 * onPostExecute turns the cursor into a list of JSONObjects and hands it to postNotification,
 * which delivers it to every Observer registered through addObserver.
 */
package com.tordenex.reader.search;

import android.content.Context;
import android.database.Cursor;


import com.tordenex.main.ContextAsyncTask;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONObject;

public class SearchDatabase extends SQLiteOpenHelper {
    /**
     * Set only by initialize and cleared by release; getInstance returns it as is.
     */
    private static SearchDatabase instance;
    /**
     * Static because the constructor passes databaseName to the superclass before any instance
     * field exists, so initialize must set name, key and context before constructing.
     */
    private static String databaseName = "";
    private static String databaseKey = "";
    private static Context appContext;
    /**
     * These table names are concatenated into the SQL text, while the search term itself is always
     * bound as a parameter.
     */
    private String bookTable = "book";
    private String enrichmentsTable = "enrichments";
    private String quizTable = "quizs";
    /**
     * Stays true unless both open attempts in the constructor fail, in which case database is also
     * left null.
     */
    private Boolean databaseReady = true;
    private SQLiteDatabase database;
    private Notifier notifier;

    /**
     * Opens the database readable with the stored key; if that throws, the file is opened once
     * through openEncrypted, whose hook runs cipher_migrate, then closed, and the readable open is
     * retried.
     */
    public SearchDatabase(Context context) {
        super(context, databaseName, null, 1);
        try {
            database = getReadableDatabase(databaseKey);

        } catch (Exception e) {
            e.printStackTrace();

            try {
                openEncrypted(databaseName, databaseKey).close();
                database = getReadableDatabase(databaseKey);

            } catch (Exception e1) {
                e1.printStackTrace();
                databaseReady = false;
            }
        }
        // Created after both open attempts whatever their outcome, so observers can be registered
        // even when isReady returns false.
        notifier = new Notifier();
    }

    /**
     * Opens or creates the file at path with the given key and no cursor factory, installing a
     * hook that acts only after the key has been applied.
     */
    private net.sqlcipher.database.SQLiteDatabase openEncrypted(String path, final String key) {
        return SQLiteDatabase.openOrCreateDatabase(path, key, null, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                // upgrade the file format if it was written by an older SQLCipher
                database.rawExecSQL("PRAGMA cipher_migrate;");
            }
        });
    }


    /**
     * Returns null until initialize has built an instance, and again after release.
     */
    public static SearchDatabase getInstance() {

        return instance;
    }


    /**
     * Searches the description column of the enrichments table; results arrive later as an
     * "enrichmentsSearchDataFetched" payload, not as a return value.
     */
    public void searchEnrichments(String query) {

        class AsyncSearchInDatabase extends ContextAsyncTask<Void, Void, Void> {

            Cursor cursor;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String sql = "select * from " + enrichmentsTable + " where description like ?";
                    // The term is wrapped as %query% and bound, so it matches anywhere in the text
                    // and any % or _ inside it acts as a wildcard; an empty query gives %% and
                    // matches every non-null description, and a null query becomes the text
                    // %null%.
                    cursor = database.rawQuery(sql, new String[]{"%" + query + "%"});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                // Reset before each run so that onPostExecute sees null when the query threw.
                cursor = null;
            }

            @Override
            protected void onPostExecute(Void var) {

                try {
                    // A null cursor (the query failed) and an empty one both produce a payload
                    // with a null list, so observers must handle null data.
                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> data = new ArrayList();
                        cursor.moveToFirst();
                        do {
                            JSONObject json = new JSONObject();

                            // Columns are read by position from select *, so the table's first
                            // three columns must be id, title and description in that order.
                            json.put("id", cursor.getString(0));
                            json.put("title", cursor.getString(1));
                            json.put("description", cursor.getString(2));

                            data.add(json);
                        } while (cursor.moveToNext());
                        // Posted only after every row has been read; an exception while reading
                        // rows skips the notification entirely, and the finally block still closes
                        // the cursor.
                        app.events.NamedPayload namedPayload = new app.events.NamedPayload("enrichmentsSearchDataFetched", data);
                        postNotification(namedPayload);
                    } else {
                        app.events.NamedPayload namedPayload = new app.events.NamedPayload("enrichmentsSearchDataFetched", null);
                        postNotification(namedPayload);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                super.onPostExecute(var);

            }
        }
        AsyncSearchInDatabase async = new AsyncSearchInDatabase();
        async.withContext(appContext).execute();
    }

    /**
     * Same flow as searchEnrichments, run against the quiz table and reported under
     * "quizSearchDataFetched".
     */
    public void searchQuizzes(String query) {
        class AsyncSearchInDatabase extends ContextAsyncTask<Void, Void, Void> {

            Cursor cursor;

            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    String sql = "select * from " + quizTable + " where description like ?";
                    cursor = database.rawQuery(sql, new String[]{"%" + query + "%"});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }

            @Override
            protected void onPostExecute(Void var) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> data = new ArrayList();
                        cursor.moveToFirst();
                        do {
                            JSONObject json = new JSONObject();

                            json.put("id", cursor.getString(0));
                            json.put("title", cursor.getString(1));
                            json.put("description", cursor.getString(2));

                            data.add(json);

                        } while (cursor.moveToNext());
                        app.events.NamedPayload namedPayload = new app.events.NamedPayload("quizSearchDataFetched", data);
                        postNotification(namedPayload);
                    } else {
                        app.events.NamedPayload namedPayload = new app.events.NamedPayload("quizSearchDataFetched", null);
                        postNotification(namedPayload);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                super.onPostExecute(var);

            }
        }
        AsyncSearchInDatabase async = new AsyncSearchInDatabase();
        async.withContext(appContext).execute();
    }

    public static void initialize(Context context, String name, String key) {

        // Rebuilds only when no instance exists or the name differs; for example, initialize(ctx,
        // "a.db", k1) followed by initialize(ctx, "a.db", k2) keeps the instance opened with k1,
        // even though databaseKey now holds k2.
        if (instance == null || !name.equals(databaseName)) {
            appContext = context;
            databaseName = name;
            databaseKey = key;

            try {
                // The SQLCipher native libraries must be loaded before the constructor opens the
                // database.
                SQLiteDatabase.loadLibs(context);
                instance = new SearchDatabase(appContext);

            } catch (Exception ex) {
                // If loading or construction throws, the error is only printed and instance keeps
                // its previous value.
                ex.printStackTrace();
            }
        }
    }

    public Boolean isReady() {

        return databaseReady;
    }

    /**
     * Searches text_chapter in the book table and reports spineId and text, taken from the first
     * two columns, under "bookSearchDataFetched"; otherwise it mirrors searchEnrichments.
     */
    public void searchBook(String query) {
        class AsyncSearchInDatabase extends ContextAsyncTask<Void, Void, Void> {

            Cursor cursor;

            @Override
            protected Void doInBackground(Void... voids) {
                try {

                    String sql = "select * from " + bookTable + " where text_chapter like ?";
                    cursor = database.rawQuery(sql, new String[]{"%" + query + "%"});
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                cursor = null;
            }

            @Override
            protected void onPostExecute(Void var) {

                try {

                    if (cursor != null && cursor.getCount() != 0) {

                        ArrayList<JSONObject> data = new ArrayList();
                        cursor.moveToFirst();
                        do {

                            JSONObject json = new JSONObject();

                            json.put("spineId", cursor.getString(0));
                            json.put("text", cursor.getString(1));

                            data.add(json);

                        } while (cursor.moveToNext());
                        app.events.NamedPayload namedPayload = new app.events.NamedPayload("bookSearchDataFetched", data);
                        postNotification(namedPayload);
                    } else {
                        app.events.NamedPayload namedPayload = new app.events.NamedPayload("bookSearchDataFetched", null);
                        postNotification(namedPayload);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                super.onPostExecute(var);

            }
        }
        AsyncSearchInDatabase async = new AsyncSearchInDatabase();
        async.withContext(appContext).execute();
    }

    /**
     * Empty, so the helper creates no schema; the tables must already exist in the opened file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    /**
     * Closes the database and drops the instance. The static name and key remain, but because
     * instance is now null, the next initialize rebuilds even when given the same name.
     */
    public static void release() {
        if (instance != null) {
            instance.closeDatabase();
        }
        instance = null;

    }

    public synchronized void removeObserver(Observer observer) {

        notifier.deleteObserver(observer);
    }

    private void closeDatabase() {

        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public void addObserver(Observer observer) {
        notifier.addObserver(observer);
    }

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
     * is set. Observers run synchronously on the calling thread, and an exception from one is
     * caught here, which ends delivery for the observers after it.
     */
    public synchronized void postNotification(app.events.NamedPayload payload) {
        try {
            notifier.setChanged();
            notifier.notifyObservers(payload);
            notifier.clearChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-declares Observable's protected setChanged and clearChanged as public, so the enclosing
     * class, which is not an Observable, can call them on this object.
     */
    class Notifier extends Observable {
        @Override
        public void clearChanged() {
            super.clearChanged();
        }

        @Override
        public void setChanged() {
            super.setChanged();
        }
    }


}
