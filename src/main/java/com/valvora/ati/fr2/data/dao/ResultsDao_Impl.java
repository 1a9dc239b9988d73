/*
 * Stores and reads ResultSummary rows in the Results table through Room's runtime classes. Writes
 * go through objects built once in the constructor: an insertion adapter that binds 49 fields in
 * column order, and a shared DELETE statement. Each write runs inside a transaction on the same
 * RoomDatabase, so it commits or rolls back as one unit. getResult returns LiveData whose query
 * runs on the database's query executor and runs again whenever the invalidation tracker reports a
 * change to Results. Booleans are stored as 1/0 integers, and nullable Strings and Integers are
 * stored as SQL NULL.
 */
package com.valvora.ati.fr2.data.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valvora.ati.fr2.data.model.api.results.ResultSummary;

import java.util.Set;

/**
 * The constructor builds all helper objects once, and every call on this instance reuses them
 * against the database passed in.
 */
public final class ResultsDao_Impl implements ResultsDao {
  /**
   * This database provides the transactions for both write methods, and the executor and
   * invalidation tracker that getResult relies on.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT OR REPLACE text and the binding logic; insertResult hands one entity to it
   * per call.
   */
  private final EntityInsertionAdapter<ResultSummary> __insertionAdapterOfResultSummary;

  /**
   * A reusable DELETE statement; deleteAllResult acquires it before use and releases it afterwards
   * so later calls can reuse the same compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllResult;

  public ResultsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfResultSummary = new EntityInsertionAdapter<ResultSummary>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that breaks a uniqueness constraint removes the existing row
        // instead of failing the insert. The list has 49 columns and 49 placeholders, and their
        // order is the contract that bind() follows by index.
        return "INSERT OR REPLACE INTO `Results`(`ati_proficiency_level`,`adj_correct`,`assessment_batch_id`,`assessment_id`,`assessment_name`,`assessment_pool_name`,`assessment_style_id`,`booklet_id`,`closed`,`days`,`focused_review_date_accessed`,`focused_review_time_spent`,`group_performance`,`has_quiz`,`individual_mean`,`individual_name`,`individual_percentile_rank`,`individual_score`,`institution_id`,`institution_name`,`is_custom_assessment`,`is_legacy`,`is_pn_only`,`is_quiz_completed`,`is_results_available`,`is_retake`,`learning_activity_type_id`,`minutes_spent`,`module_name`,`number_of_questions`,`percentage_score`,`percentile_national`,`percentile_program`,`proficiency_level`,`program_percentile`,`program_type`,`quiz_correct_answers`,`quiz_total_questions`,`report_template_expl_id`,`report_url`,`resource_id`,`retake_count`,`student_number`,`test_accessed_date`,`test_date`,`test_type_id`,`total_attempt`,`use_adjustment_table`,`with_focused_review`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ResultSummary value) {
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; getResult turns it
        // back with "!= 0".
        _tmp = value.getATIProficiencyLevel() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        stmt.bindLong(2, value.getAdjCorrect());
        stmt.bindLong(3, value.getAssessmentBatchID());
        stmt.bindLong(4, value.getAssessmentID());
        // A null name is stored as SQL NULL instead of going through bindString. Every String
        // column below uses the same check.
        if (value.getAssessmentName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAssessmentName());
        }
        if (value.getAssessmentPoolName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAssessmentPoolName());
        }
        stmt.bindLong(7, value.getAssessmentStyleID());
        stmt.bindLong(8, value.getBookletID());
        if (value.getClosed() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getClosed());
        }
        stmt.bindLong(10, value.getDays());
        if (value.getFocusedReviewDateAccessed() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFocusedReviewDateAccessed());
        }
        stmt.bindLong(12, value.getFocusedReviewTimeSpent());
        final int _tmp_1;
        _tmp_1 = value.getGroupPerformance() ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getHasQuiz() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
        stmt.bindLong(15, value.getIndividualMean());
        if (value.getIndividualName() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getIndividualName());
        }
        stmt.bindLong(17, value.getIndividualPercentileRank());
        stmt.bindLong(18, value.getIndividualScore());
        stmt.bindLong(19, value.getInstitutionID());
        if (value.getInstitutionName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getInstitutionName());
        }
        final int _tmp_3;
        _tmp_3 = value.getIsCustomAssessment() ? 1 : 0;
        stmt.bindLong(21, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getIsLegacy() ? 1 : 0;
        stmt.bindLong(22, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getIsPNOnly() ? 1 : 0;
        stmt.bindLong(23, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getIsQuizCompleted() ? 1 : 0;
        stmt.bindLong(24, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getIsResultsAvailable() ? 1 : 0;
        stmt.bindLong(25, _tmp_7);
        final int _tmp_8;
        _tmp_8 = value.getIsRetake() ? 1 : 0;
        stmt.bindLong(26, _tmp_8);
        stmt.bindLong(27, value.getLearningActivityTypeID());
        stmt.bindLong(28, value.getMinutesSpent());
        if (value.getModuleName() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getModuleName());
        }
        stmt.bindLong(30, value.getNumberOfQuestions());
        // This is the only floating-point column, so it is bound with bindDouble and read back
        // with getDouble.
        stmt.bindDouble(31, value.getPercentageScore());
        stmt.bindLong(32, value.getPercentileNational());
        stmt.bindLong(33, value.getPercentileProgram());
        stmt.bindLong(34, value.getProficiencyLevel());
        final int _tmp_9;
        _tmp_9 = value.getProgramPercentile() ? 1 : 0;
        stmt.bindLong(35, _tmp_9);
        if (value.getProgramType() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getProgramType());
        }
        // The quiz counts are boxed Integers. Null becomes SQL NULL, and getResult checks isNull
        // before reading, so a missing count stays null and does not come back as 0.
        if (value.getQuizCorrectAnswers() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindLong(37, value.getQuizCorrectAnswers());
        }
        if (value.getQuizTotalQuestions() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindLong(38, value.getQuizTotalQuestions());
        }
        stmt.bindLong(39, value.getReportTemplateExplID());
        if (value.getReportURL() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindString(40, value.getReportURL());
        }
        stmt.bindLong(41, value.getResourceID());
        stmt.bindLong(42, value.getRetakeCount());
        if (value.getStudentNumber() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getStudentNumber());
        }
        if (value.getTestAccessedDate() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getTestAccessedDate());
        }
        if (value.getTestDate() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getTestDate());
        }
        stmt.bindLong(46, value.getTestTypeID());
        stmt.bindLong(47, value.getTotalAttempt());
        final int _tmp_10;
        _tmp_10 = value.getUseAdjustmentTable() ? 1 : 0;
        stmt.bindLong(48, _tmp_10);
        final int _tmp_11;
        _tmp_11 = value.getWithFocusedReview() ? 1 : 0;
        stmt.bindLong(49, _tmp_11);
      }
    };
    // SQLite matches table names without regard to case, so the lowercase "results" refers to the
    // same table as "Results" in the insert and select.
    this.__preparedStmtOfDeleteAllResult = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM results";
        return _query;
      }
    };
  }

  @Override
  public void insertResult(final ResultSummary result) {
    // Runs the insert inside a transaction. If insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls the change back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfResultSummary.insert(result);
      __db.setTransactionSuccessful();
    } finally {
      // This sits in finally so the transaction is always closed, even when the insert throws.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllResult() {
    // Acquired before the transaction opens, and released in finally after it ends, so the shared
    // statement is never left checked out.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllResult.acquire();
    __db.beginTransaction();
    try {
      // Removes every row in the table. The affected-row count is returned but not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after endTransaction, so it is returned to the pool once
      // the transaction has finished.
      __preparedStmtOfDeleteAllResult.release(_stmt);
    }
  }

  @Override
  public LiveData<ResultSummary> getResult(final int bookletId) {
    // bookletId goes in through a bound parameter and is never concatenated into the SQL text.
    final String _sql = "SELECT * FROM Results WHERE booklet_id = ?";
    // Takes a pooled query object with one argument slot. The same object is reused for every
    // recompute and is returned to the pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookletId);
    // ComputableLiveData runs compute() on the database's query executor, first when the LiveData
    // becomes active and again each time invalidate() is called.
    return new ComputableLiveData<ResultSummary>(__db.getQueryExecutor()) {
      // The observer is created on the first compute and kept here, which stops later recomputes
      // from registering duplicates.
      private InvalidationTracker.Observer _observer;

      @Override
      protected ResultSummary compute() {
        // The tracker holds the observer through a weak reference, so this registration does not
        // by itself keep the LiveData wrapper alive.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Results") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any reported change to Results marks the data stale, and the query runs again on
              // the executor.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The query runs with the bookletId already bound, so each recompute reads the current
        // state of the table.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Each index is looked up by column name, and any missing name makes this throw, so the
          // table's columns must match these names exactly.
          final int _cursorIndexOfATIProficiencyLevel = _cursor.getColumnIndexOrThrow("ati_proficiency_level");
          final int _cursorIndexOfAdjCorrect = _cursor.getColumnIndexOrThrow("adj_correct");
          final int _cursorIndexOfAssessmentBatchID = _cursor.getColumnIndexOrThrow("assessment_batch_id");
          final int _cursorIndexOfAssessmentID = _cursor.getColumnIndexOrThrow("assessment_id");
          final int _cursorIndexOfAssessmentName = _cursor.getColumnIndexOrThrow("assessment_name");
          final int _cursorIndexOfAssessmentPoolName = _cursor.getColumnIndexOrThrow("assessment_pool_name");
          final int _cursorIndexOfAssessmentStyleID = _cursor.getColumnIndexOrThrow("assessment_style_id");
          final int _cursorIndexOfBookletID = _cursor.getColumnIndexOrThrow("booklet_id");
          final int _cursorIndexOfClosed = _cursor.getColumnIndexOrThrow("closed");
          final int _cursorIndexOfDays = _cursor.getColumnIndexOrThrow("days");
          final int _cursorIndexOfFocusedReviewDateAccessed = _cursor.getColumnIndexOrThrow("focused_review_date_accessed");
          final int _cursorIndexOfFocusedReviewTimeSpent = _cursor.getColumnIndexOrThrow("focused_review_time_spent");
          final int _cursorIndexOfGroupPerformance = _cursor.getColumnIndexOrThrow("group_performance");
          final int _cursorIndexOfHasQuiz = _cursor.getColumnIndexOrThrow("has_quiz");
          final int _cursorIndexOfIndividualMean = _cursor.getColumnIndexOrThrow("individual_mean");
          final int _cursorIndexOfIndividualName = _cursor.getColumnIndexOrThrow("individual_name");
          final int _cursorIndexOfIndividualPercentileRank = _cursor.getColumnIndexOrThrow("individual_percentile_rank");
          final int _cursorIndexOfIndividualScore = _cursor.getColumnIndexOrThrow("individual_score");
          final int _cursorIndexOfInstitutionID = _cursor.getColumnIndexOrThrow("institution_id");
          final int _cursorIndexOfInstitutionName = _cursor.getColumnIndexOrThrow("institution_name");
          final int _cursorIndexOfIsCustomAssessment = _cursor.getColumnIndexOrThrow("is_custom_assessment");
          final int _cursorIndexOfIsLegacy = _cursor.getColumnIndexOrThrow("is_legacy");
          final int _cursorIndexOfIsPNOnly = _cursor.getColumnIndexOrThrow("is_pn_only");
          final int _cursorIndexOfIsQuizCompleted = _cursor.getColumnIndexOrThrow("is_quiz_completed");
          final int _cursorIndexOfIsResultsAvailable = _cursor.getColumnIndexOrThrow("is_results_available");
          final int _cursorIndexOfIsRetake = _cursor.getColumnIndexOrThrow("is_retake");
          final int _cursorIndexOfLearningActivityTypeID = _cursor.getColumnIndexOrThrow("learning_activity_type_id");
          final int _cursorIndexOfMinutesSpent = _cursor.getColumnIndexOrThrow("minutes_spent");
          final int _cursorIndexOfModuleName = _cursor.getColumnIndexOrThrow("module_name");
          final int _cursorIndexOfNumberOfQuestions = _cursor.getColumnIndexOrThrow("number_of_questions");
          final int _cursorIndexOfPercentageScore = _cursor.getColumnIndexOrThrow("percentage_score");
          final int _cursorIndexOfPercentileNational = _cursor.getColumnIndexOrThrow("percentile_national");
          final int _cursorIndexOfPercentileProgram = _cursor.getColumnIndexOrThrow("percentile_program");
          final int _cursorIndexOfProficiencyLevel = _cursor.getColumnIndexOrThrow("proficiency_level");
          final int _cursorIndexOfProgramPercentile = _cursor.getColumnIndexOrThrow("program_percentile");
          final int _cursorIndexOfProgramType = _cursor.getColumnIndexOrThrow("program_type");
          final int _cursorIndexOfQuizCorrectAnswers = _cursor.getColumnIndexOrThrow("quiz_correct_answers");
          final int _cursorIndexOfQuizTotalQuestions = _cursor.getColumnIndexOrThrow("quiz_total_questions");
          final int _cursorIndexOfReportTemplateExplID = _cursor.getColumnIndexOrThrow("report_template_expl_id");
          final int _cursorIndexOfReportURL = _cursor.getColumnIndexOrThrow("report_url");
          final int _cursorIndexOfResourceID = _cursor.getColumnIndexOrThrow("resource_id");
          final int _cursorIndexOfRetakeCount = _cursor.getColumnIndexOrThrow("retake_count");
          final int _cursorIndexOfStudentNumber = _cursor.getColumnIndexOrThrow("student_number");
          final int _cursorIndexOfTestAccessedDate = _cursor.getColumnIndexOrThrow("test_accessed_date");
          final int _cursorIndexOfTestDate = _cursor.getColumnIndexOrThrow("test_date");
          final int _cursorIndexOfTestTypeID = _cursor.getColumnIndexOrThrow("test_type_id");
          final int _cursorIndexOfTotalAttempt = _cursor.getColumnIndexOrThrow("total_attempt");
          final int _cursorIndexOfUseAdjustmentTable = _cursor.getColumnIndexOrThrow("use_adjustment_table");
          final int _cursorIndexOfWithFocusedReview = _cursor.getColumnIndexOrThrow("with_focused_review");
          final ResultSummary _result;
          // Only the first row is mapped. Other rows with the same booklet_id are ignored, and if
          // no row matches, the result is null.
          if (_cursor.moveToFirst()) {
            _result = new ResultSummary();
            final boolean _tmpATIProficiencyLevel;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfATIProficiencyLevel);
            // Any non-zero value reads as true, so a stored 2 would also give true, not only the 1
            // that bind() writes.
            _tmpATIProficiencyLevel = _tmp != 0;
            _result.setATIProficiencyLevel(_tmpATIProficiencyLevel);
            _result.setAdjCorrect(_cursor.getInt(_cursorIndexOfAdjCorrect));
            _result.setAssessmentBatchID(_cursor.getInt(_cursorIndexOfAssessmentBatchID));
            _result.setAssessmentID(_cursor.getInt(_cursorIndexOfAssessmentID));
            _result.setAssessmentName(_cursor.getString(_cursorIndexOfAssessmentName));
            _result.setAssessmentPoolName(_cursor.getString(_cursorIndexOfAssessmentPoolName));
            _result.setAssessmentStyleID(_cursor.getInt(_cursorIndexOfAssessmentStyleID));
            _result.setBookletID(_cursor.getInt(_cursorIndexOfBookletID));
            _result.setClosed(_cursor.getString(_cursorIndexOfClosed));
            _result.setDays(_cursor.getInt(_cursorIndexOfDays));
            _result.setFocusedReviewDateAccessed(_cursor.getString(_cursorIndexOfFocusedReviewDateAccessed));
            _result.setFocusedReviewTimeSpent(_cursor.getInt(_cursorIndexOfFocusedReviewTimeSpent));
            final boolean _tmpGroupPerformance;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfGroupPerformance);
            _tmpGroupPerformance = _tmp_1 != 0;
            _result.setGroupPerformance(_tmpGroupPerformance);
            final boolean _tmpHasQuiz;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfHasQuiz);
            _tmpHasQuiz = _tmp_2 != 0;
            _result.setHasQuiz(_tmpHasQuiz);
            _result.setIndividualMean(_cursor.getInt(_cursorIndexOfIndividualMean));
            _result.setIndividualName(_cursor.getString(_cursorIndexOfIndividualName));
            _result.setIndividualPercentileRank(_cursor.getInt(_cursorIndexOfIndividualPercentileRank));
            _result.setIndividualScore(_cursor.getInt(_cursorIndexOfIndividualScore));
            _result.setInstitutionID(_cursor.getInt(_cursorIndexOfInstitutionID));
            _result.setInstitutionName(_cursor.getString(_cursorIndexOfInstitutionName));
            final boolean _tmpIsCustomAssessment;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCustomAssessment);
            _tmpIsCustomAssessment = _tmp_3 != 0;
            _result.setIsCustomAssessment(_tmpIsCustomAssessment);
            final boolean _tmpIsLegacy;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsLegacy);
            _tmpIsLegacy = _tmp_4 != 0;
            _result.setIsLegacy(_tmpIsLegacy);
            final boolean _tmpIsPNOnly;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsPNOnly);
            _tmpIsPNOnly = _tmp_5 != 0;
            _result.setIsPNOnly(_tmpIsPNOnly);
            final boolean _tmpIsQuizCompleted;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsQuizCompleted);
            _tmpIsQuizCompleted = _tmp_6 != 0;
            _result.setIsQuizCompleted(_tmpIsQuizCompleted);
            final boolean _tmpIsResultsAvailable;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsResultsAvailable);
            _tmpIsResultsAvailable = _tmp_7 != 0;
            _result.setIsResultsAvailable(_tmpIsResultsAvailable);
            final boolean _tmpIsRetake;
            final int _tmp_8;
            _tmp_8 = _cursor.getInt(_cursorIndexOfIsRetake);
            _tmpIsRetake = _tmp_8 != 0;
            _result.setIsRetake(_tmpIsRetake);
            _result.setLearningActivityTypeID(_cursor.getInt(_cursorIndexOfLearningActivityTypeID));
            _result.setMinutesSpent(_cursor.getInt(_cursorIndexOfMinutesSpent));
            _result.setModuleName(_cursor.getString(_cursorIndexOfModuleName));
            _result.setNumberOfQuestions(_cursor.getInt(_cursorIndexOfNumberOfQuestions));
            // Read with getDouble to match the bindDouble used on insert, so a value such as 87.5
            // keeps its fraction.
            _result.setPercentageScore(_cursor.getDouble(_cursorIndexOfPercentageScore));
            _result.setPercentileNational(_cursor.getInt(_cursorIndexOfPercentileNational));
            _result.setPercentileProgram(_cursor.getInt(_cursorIndexOfPercentileProgram));
            _result.setProficiencyLevel(_cursor.getInt(_cursorIndexOfProficiencyLevel));
            final boolean _tmpProgramPercentile;
            final int _tmp_9;
            _tmp_9 = _cursor.getInt(_cursorIndexOfProgramPercentile);
            _tmpProgramPercentile = _tmp_9 != 0;
            _result.setProgramPercentile(_tmpProgramPercentile);
            _result.setProgramType(_cursor.getString(_cursorIndexOfProgramType));
            final Integer _tmpQuizCorrectAnswers;
            // getInt alone cannot signal SQL NULL, so the column is checked first and null is
            // passed on instead of a number.
            if (_cursor.isNull(_cursorIndexOfQuizCorrectAnswers)) {
              _tmpQuizCorrectAnswers = null;
            } else {
              _tmpQuizCorrectAnswers = _cursor.getInt(_cursorIndexOfQuizCorrectAnswers);
            }
            _result.setQuizCorrectAnswers(_tmpQuizCorrectAnswers);
            final Integer _tmpQuizTotalQuestions;
            if (_cursor.isNull(_cursorIndexOfQuizTotalQuestions)) {
              _tmpQuizTotalQuestions = null;
            } else {
              _tmpQuizTotalQuestions = _cursor.getInt(_cursorIndexOfQuizTotalQuestions);
            }
            _result.setQuizTotalQuestions(_tmpQuizTotalQuestions);
            _result.setReportTemplateExplID(_cursor.getInt(_cursorIndexOfReportTemplateExplID));
            _result.setReportURL(_cursor.getString(_cursorIndexOfReportURL));
            _result.setResourceID(_cursor.getInt(_cursorIndexOfResourceID));
            _result.setRetakeCount(_cursor.getInt(_cursorIndexOfRetakeCount));
            _result.setStudentNumber(_cursor.getString(_cursorIndexOfStudentNumber));
            _result.setTestAccessedDate(_cursor.getString(_cursorIndexOfTestAccessedDate));
            _result.setTestDate(_cursor.getString(_cursorIndexOfTestDate));
            _result.setTestTypeID(_cursor.getInt(_cursorIndexOfTestTypeID));
            _result.setTotalAttempt(_cursor.getInt(_cursorIndexOfTotalAttempt));
            final boolean _tmpUseAdjustmentTable;
            final int _tmp_10;
            _tmp_10 = _cursor.getInt(_cursorIndexOfUseAdjustmentTable);
            _tmpUseAdjustmentTable = _tmp_10 != 0;
            _result.setUseAdjustmentTable(_tmpUseAdjustmentTable);
            final boolean _tmpWithFocusedReview;
            final int _tmp_11;
            _tmp_11 = _cursor.getInt(_cursorIndexOfWithFocusedReview);
            _tmpWithFocusedReview = _tmp_11 != 0;
            _result.setWithFocusedReview(_tmpWithFocusedReview);
          } else {
            // Observers receive null when no row matches the booklet id, both on the first load
            // and after the row is deleted.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed in finally even if the mapping throws. The statement stays open
          // because later recomputes need it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is handed back only when the wrapper object is finalized, since a
        // recompute may need it at any time before then.
        _statement.release();
      }
    }.getLiveData();
  }
}
