/*
 * Implements AppDatabase on Room's runtime. It builds the SQLite open helper that creates, checks
 * and opens the schema, tracks changes to the Results and Review tables, empties them on demand,
 * and creates one DAO of each kind on first use. Room calls createOpenHelper and
 * createInvalidationTracker while it initialises. The RoomOpenHelper delegate then gets
 * createAllTables for a new file, validateMigration after migrations run, and onOpen once the
 * connection is ready. onOpen stores the connection and starts the invalidation tracker, and
 * clearAllTables later works through that same shared RoomDatabase state.
 */
package com.valvora.ati.fr2.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.data.dao.ResultsDao_Impl;
import com.valvora.ati.fr2.data.dao.ReviewDao;
import com.valvora.ati.fr2.data.dao.ReviewDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Set lazily by resultsDao(); volatile so a DAO published under the lock is seen fully built by
   * threads that read it without locking.
   */
  private volatile ResultsDao _resultsDao;

  /**
   * Same lazy, volatile publication as _resultsDao, filled by reviewDao().
   */
  private volatile ReviewDao _reviewDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) declares schema version 2, which RoomOpenHelper compares with the file's stored
    // version to decide between creating, migrating or just opening; the two hash strings after
    // the delegate let it reject a file whose stored schema identity differs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Results is keyed by booklet_id alone, so a second row with the same booklet_id conflicts
        // with the first; every TEXT column and the two quiz count columns may be NULL, and all
        // other columns are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Results` (`ati_proficiency_level` INTEGER NOT NULL, `adj_correct` INTEGER NOT NULL, `assessment_batch_id` INTEGER NOT NULL, `assessment_id` INTEGER NOT NULL, `assessment_name` TEXT, `assessment_pool_name` TEXT, `assessment_style_id` INTEGER NOT NULL, `booklet_id` INTEGER NOT NULL, `closed` TEXT, `days` INTEGER NOT NULL, `focused_review_date_accessed` TEXT, `focused_review_time_spent` INTEGER NOT NULL, `group_performance` INTEGER NOT NULL, `has_quiz` INTEGER NOT NULL, `individual_mean` INTEGER NOT NULL, `individual_name` TEXT, `individual_percentile_rank` INTEGER NOT NULL, `individual_score` INTEGER NOT NULL, `institution_id` INTEGER NOT NULL, `institution_name` TEXT, `is_custom_assessment` INTEGER NOT NULL, `is_legacy` INTEGER NOT NULL, `is_pn_only` INTEGER NOT NULL, `is_quiz_completed` INTEGER NOT NULL, `is_results_available` INTEGER NOT NULL, `is_retake` INTEGER NOT NULL, `learning_activity_type_id` INTEGER NOT NULL, `minutes_spent` INTEGER NOT NULL, `module_name` TEXT, `number_of_questions` INTEGER NOT NULL, `percentage_score` REAL NOT NULL, `percentile_national` INTEGER NOT NULL, `percentile_program` INTEGER NOT NULL, `proficiency_level` INTEGER NOT NULL, `program_percentile` INTEGER NOT NULL, `program_type` TEXT, `quiz_correct_answers` INTEGER, `quiz_total_questions` INTEGER, `report_template_expl_id` INTEGER NOT NULL, `report_url` TEXT, `resource_id` INTEGER NOT NULL, `retake_count` INTEGER NOT NULL, `student_number` TEXT, `test_accessed_date` TEXT, `test_date` TEXT, `test_type_id` INTEGER NOT NULL, `total_attempt` INTEGER NOT NULL, `use_adjustment_table` INTEGER NOT NULL, `with_focused_review` INTEGER NOT NULL, PRIMARY KEY(`booklet_id`))");
        // Review uses a composite key in the order content_area_name, content_area_id,
        // test_attempt_id, time_stamp, so rows that differ in any one of these four coexist; those
        // four are NOT NULL and the rest may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Review` (`assessment_name` TEXT, `content_area_id` INTEGER NOT NULL, `content_area_name` TEXT NOT NULL, `correct` INTEGER, `focused_review_data` TEXT, `last_accessed` TEXT, `resource_id` INTEGER, `resource_type_id` INTEGER, `test_attempt_id` INTEGER NOT NULL, `time_stamp` TEXT NOT NULL, `total` INTEGER, PRIMARY KEY(`content_area_name`, `content_area_id`, `test_attempt_id`, `time_stamp`))");
        // Room's bookkeeping table keeps the schema identity hash, so a later open can check the
        // file against this layout.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single bookkeeping row and overwrites it if createAllTables
        // runs again on a file where the row already exists.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8e9b81161c285b730dd9531e5f494ac7\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays, and its row is
        // rewritten if createAllTables runs afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `Results`");
        _db.execSQL("DROP TABLE IF EXISTS `Review`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, in which case no registered onCreate callback runs.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored and the invalidation tracker set up before any registered
        // onOpen callback runs, so those callbacks see a fully opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Rebuilds the expected Results layout column by column, with the capacity matching its 49
        // columns, and compares it with what TableInfo.read finds in the file; a mismatch throws
        // and stops the open instead of letting queries run against a wrongly migrated table.
        final HashMap<String, TableInfo.Column> _columnsResults = new HashMap<String, TableInfo.Column>(49);
        _columnsResults.put("ati_proficiency_level", new TableInfo.Column("ati_proficiency_level", "INTEGER", true, 0));
        _columnsResults.put("adj_correct", new TableInfo.Column("adj_correct", "INTEGER", true, 0));
        _columnsResults.put("assessment_batch_id", new TableInfo.Column("assessment_batch_id", "INTEGER", true, 0));
        _columnsResults.put("assessment_id", new TableInfo.Column("assessment_id", "INTEGER", true, 0));
        _columnsResults.put("assessment_name", new TableInfo.Column("assessment_name", "TEXT", false, 0));
        _columnsResults.put("assessment_pool_name", new TableInfo.Column("assessment_pool_name", "TEXT", false, 0));
        _columnsResults.put("assessment_style_id", new TableInfo.Column("assessment_style_id", "INTEGER", true, 0));
        // The last argument is the column's 1-based position in the primary key, with 0 meaning
        // not part of it; booklet_id is the only key column here, matching PRIMARY
        // KEY(`booklet_id`).
        _columnsResults.put("booklet_id", new TableInfo.Column("booklet_id", "INTEGER", true, 1));
        _columnsResults.put("closed", new TableInfo.Column("closed", "TEXT", false, 0));
        _columnsResults.put("days", new TableInfo.Column("days", "INTEGER", true, 0));
        _columnsResults.put("focused_review_date_accessed", new TableInfo.Column("focused_review_date_accessed", "TEXT", false, 0));
        _columnsResults.put("focused_review_time_spent", new TableInfo.Column("focused_review_time_spent", "INTEGER", true, 0));
        _columnsResults.put("group_performance", new TableInfo.Column("group_performance", "INTEGER", true, 0));
        _columnsResults.put("has_quiz", new TableInfo.Column("has_quiz", "INTEGER", true, 0));
        _columnsResults.put("individual_mean", new TableInfo.Column("individual_mean", "INTEGER", true, 0));
        _columnsResults.put("individual_name", new TableInfo.Column("individual_name", "TEXT", false, 0));
        _columnsResults.put("individual_percentile_rank", new TableInfo.Column("individual_percentile_rank", "INTEGER", true, 0));
        _columnsResults.put("individual_score", new TableInfo.Column("individual_score", "INTEGER", true, 0));
        _columnsResults.put("institution_id", new TableInfo.Column("institution_id", "INTEGER", true, 0));
        _columnsResults.put("institution_name", new TableInfo.Column("institution_name", "TEXT", false, 0));
        _columnsResults.put("is_custom_assessment", new TableInfo.Column("is_custom_assessment", "INTEGER", true, 0));
        _columnsResults.put("is_legacy", new TableInfo.Column("is_legacy", "INTEGER", true, 0));
        _columnsResults.put("is_pn_only", new TableInfo.Column("is_pn_only", "INTEGER", true, 0));
        _columnsResults.put("is_quiz_completed", new TableInfo.Column("is_quiz_completed", "INTEGER", true, 0));
        _columnsResults.put("is_results_available", new TableInfo.Column("is_results_available", "INTEGER", true, 0));
        _columnsResults.put("is_retake", new TableInfo.Column("is_retake", "INTEGER", true, 0));
        _columnsResults.put("learning_activity_type_id", new TableInfo.Column("learning_activity_type_id", "INTEGER", true, 0));
        _columnsResults.put("minutes_spent", new TableInfo.Column("minutes_spent", "INTEGER", true, 0));
        _columnsResults.put("module_name", new TableInfo.Column("module_name", "TEXT", false, 0));
        _columnsResults.put("number_of_questions", new TableInfo.Column("number_of_questions", "INTEGER", true, 0));
        _columnsResults.put("percentage_score", new TableInfo.Column("percentage_score", "REAL", true, 0));
        _columnsResults.put("percentile_national", new TableInfo.Column("percentile_national", "INTEGER", true, 0));
        _columnsResults.put("percentile_program", new TableInfo.Column("percentile_program", "INTEGER", true, 0));
        _columnsResults.put("proficiency_level", new TableInfo.Column("proficiency_level", "INTEGER", true, 0));
        _columnsResults.put("program_percentile", new TableInfo.Column("program_percentile", "INTEGER", true, 0));
        _columnsResults.put("program_type", new TableInfo.Column("program_type", "TEXT", false, 0));
        _columnsResults.put("quiz_correct_answers", new TableInfo.Column("quiz_correct_answers", "INTEGER", false, 0));
        _columnsResults.put("quiz_total_questions", new TableInfo.Column("quiz_total_questions", "INTEGER", false, 0));
        _columnsResults.put("report_template_expl_id", new TableInfo.Column("report_template_expl_id", "INTEGER", true, 0));
        _columnsResults.put("report_url", new TableInfo.Column("report_url", "TEXT", false, 0));
        _columnsResults.put("resource_id", new TableInfo.Column("resource_id", "INTEGER", true, 0));
        _columnsResults.put("retake_count", new TableInfo.Column("retake_count", "INTEGER", true, 0));
        _columnsResults.put("student_number", new TableInfo.Column("student_number", "TEXT", false, 0));
        _columnsResults.put("test_accessed_date", new TableInfo.Column("test_accessed_date", "TEXT", false, 0));
        _columnsResults.put("test_date", new TableInfo.Column("test_date", "TEXT", false, 0));
        _columnsResults.put("test_type_id", new TableInfo.Column("test_type_id", "INTEGER", true, 0));
        _columnsResults.put("total_attempt", new TableInfo.Column("total_attempt", "INTEGER", true, 0));
        _columnsResults.put("use_adjustment_table", new TableInfo.Column("use_adjustment_table", "INTEGER", true, 0));
        _columnsResults.put("with_focused_review", new TableInfo.Column("with_focused_review", "INTEGER", true, 0));
        // Results declares no foreign keys or indices, so both expected sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysResults = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesResults = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoResults = new TableInfo("Results", _columnsResults, _foreignKeysResults, _indicesResults);
        final TableInfo _existingResults = TableInfo.read(_db, "Results");
        // The message prints both layouts, so the differing column can be found by comparing the
        // Expected and Found dumps.
        if (! _infoResults.equals(_existingResults)) {
          throw new IllegalStateException("Migration didn't properly handle Results(com.valvora.ati.fr2.data.model.api.results.ResultSummary).\n"
                  + " Expected:\n" + _infoResults + "\n"
                  + " Found:\n" + _existingResults);
        }
        // The same check for Review, with its 11 expected columns.
        final HashMap<String, TableInfo.Column> _columnsReview = new HashMap<String, TableInfo.Column>(11);
        _columnsReview.put("assessment_name", new TableInfo.Column("assessment_name", "TEXT", false, 0));
        // Key positions 1 to 4 in this table repeat the PRIMARY KEY order from createAllTables:
        // content_area_name is 1, content_area_id 2, test_attempt_id 3 and time_stamp 4.
        _columnsReview.put("content_area_id", new TableInfo.Column("content_area_id", "INTEGER", true, 2));
        _columnsReview.put("content_area_name", new TableInfo.Column("content_area_name", "TEXT", true, 1));
        _columnsReview.put("correct", new TableInfo.Column("correct", "INTEGER", false, 0));
        _columnsReview.put("focused_review_data", new TableInfo.Column("focused_review_data", "TEXT", false, 0));
        _columnsReview.put("last_accessed", new TableInfo.Column("last_accessed", "TEXT", false, 0));
        _columnsReview.put("resource_id", new TableInfo.Column("resource_id", "INTEGER", false, 0));
        _columnsReview.put("resource_type_id", new TableInfo.Column("resource_type_id", "INTEGER", false, 0));
        _columnsReview.put("test_attempt_id", new TableInfo.Column("test_attempt_id", "INTEGER", true, 3));
        _columnsReview.put("time_stamp", new TableInfo.Column("time_stamp", "TEXT", true, 4));
        _columnsReview.put("total", new TableInfo.Column("total", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReview = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReview = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReview = new TableInfo("Review", _columnsReview, _foreignKeysReview, _indicesReview);
        final TableInfo _existingReview = TableInfo.read(_db, "Review");
        if (! _infoReview.equals(_existingReview)) {
          throw new IllegalStateException("Migration didn't properly handle Review(com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult).\n"
                  + " Expected:\n" + _infoReview + "\n"
                  + " Found:\n" + _existingReview);
        }
      }
    }, "8e9b81161c285b730dd9531e5f494ac7", "042bb0ef29ca69c96ded0f8f75f3ed33");
    // The helper gets the configured file name and the RoomOpenHelper callback, so creation,
    // migration checks and onOpen all pass through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration, so the SQLite implementation behind the
    // helper is chosen there.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two tables are tracked; a write to either marks it changed so that observers of
    // that table are notified.
    return new InvalidationTracker(this, "Results", "Review");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the deletes,
    // checkpoint and VACUUM block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Both deletes share one transaction, so either both tables are emptied or, if a statement
    // fails, neither is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Results`");
      _db.execSQL("DELETE FROM `Review`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, committing only if setTransactionSuccessful was reached.
      super.endTransaction();
      // The full checkpoint moves write-ahead-log pages into the main file before VACUUM rebuilds
      // it to release the freed space; the cursor is closed at once because only the side effect
      // matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when this call sits inside an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ResultsDao resultsDao() {
    // Fast path without locking once the DAO exists; the synchronized block rechecks, so
    // concurrent first calls still create only one instance per database.
    if (_resultsDao != null) {
      return _resultsDao;
    } else {
      synchronized(this) {
        if(_resultsDao == null) {
          _resultsDao = new ResultsDao_Impl(this);
        }
        return _resultsDao;
      }
    }
  }

  @Override
  public ReviewDao reviewDao() {
    // Same double-checked lazy creation as resultsDao, locking on this database object.
    if (_reviewDao != null) {
      return _reviewDao;
    } else {
      synchronized(this) {
        if(_reviewDao == null) {
          _reviewDao = new ReviewDao_Impl(this);
        }
        return _reviewDao;
      }
    }
  }
}
