/*
 * Implements ReviewDao on a Room database for the Review table, which stores
 * GetStudyMaterialsResult objects in eleven columns. Inserts go through an adapter that binds each
 * object's fields to a prepared INSERT OR REPLACE. Deletion reuses one shared DELETE statement.
 * Reads return LiveData that reruns its query whenever Room reports a change to the Review table.
 * The focused-review data is the only column not stored as a plain value: DataConverters turns it
 * into a string on the way in and back into data on the way out, and each write runs inside a
 * transaction that is ended in a finally block.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.helpers.DataConverters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ReviewDao_Impl implements ReviewDao {
  /**
   * Every statement and query runs against this database, and its invalidation tracker is what
   * drives the LiveData refresh in getReviewData.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insert; it compiles the INSERT below and
   * calls bind once per entity.
   */
  private final EntityInsertionAdapter __insertionAdapterOfGetStudyMaterialsResult;

  /**
   * Shared so that repeated deletes reuse one compiled statement; each acquire must be paired with
   * a release, as deleteAllReviews does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllReviews;

  /**
   * Only the read path uses this instance, to turn the stored string back into focused-review
   * data; the write path calls the converter statically.
   */
  private final DataConverters __dataConverters = new DataConverters();

  public ReviewDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGetStudyMaterialsResult = new EntityInsertionAdapter<GetStudyMaterialsResult>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means that a row colliding with an existing row on the table's primary key or
        // a unique constraint replaces that row instead of failing the insert. The column order
        // here fixes the placeholder indexes 1 to 11 used in bind.
        return "INSERT OR REPLACE INTO `Review`(`assessment_name`,`content_area_id`,`content_area_name`,`correct`,`focused_review_data`,`last_accessed`,`resource_id`,`resource_type_id`,`test_attempt_id`,`time_stamp`,`total`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GetStudyMaterialsResult value) {
        // Each nullable field is checked before binding, because unboxing a null Integer for
        // bindLong or passing null to bindString would fail; null values are stored as SQL NULL
        // instead.
        if (value.getAssessmentName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAssessmentName());
        }
        if (value.getContentAreaID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getContentAreaID());
        }
        if (value.getContentAreaName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getContentAreaName());
        }
        if (value.getCorrect() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getCorrect());
        }
        // Focused-review data is stored as text: the converter produces a string, and a null
        // result is stored as NULL in column 5.
        final String _tmp = DataConverters.fromFocusedReviewData(value.getFocusedReviewData());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getLastAccessed() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getLastAccessed());
        }
        if (value.getResourceID() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getResourceID());
        }
        if (value.getResourceTypeID() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getResourceTypeID());
        }
        if (value.getTestAttemptID() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getTestAttemptID());
        }
        if (value.getTimeStamp() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTimeStamp());
        }
        if (value.getTotal() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getTotal());
        }
      }
    };
    this.__preparedStmtOfDeleteAllReviews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Review";
        return _query;
      }
    };
  }

  @Override
  public void insertReviewData(final List<GetStudyMaterialsResult> reviewData) {
    // The whole list is written in one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of this call, so each list is stored all or
    // nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGetStudyMaterialsResult.insert(reviewData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllReviews() {
    // The statement is acquired before the transaction and released in the finally block after it
    // ends, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllReviews.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllReviews.release(_stmt);
    }
  }

  @Override
  public LiveData<List<GetStudyMaterialsResult>> getReviewData(List<Integer> testAttemptIDs) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Builds an IN list with one placeholder per ID. For IDs [5, 9] the SQL is SELECT * FROM
    // Review WHERE test_attempt_id IN (?,?), with 5 bound at index 1 and 9 at index 2.
    _stringBuilder.append("SELECT * FROM Review WHERE test_attempt_id IN (");
    final int _inputSize = testAttemptIDs.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Arguments are bound only once, when getReviewData is called, so later changes to
    // testAttemptIDs don't alter the query that the LiveData reruns.
    int _argIndex = 1;
    for (Integer _item : testAttemptIDs) {
      // A null ID binds NULL, which matches no row, because an SQL comparison with NULL is never
      // true.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // compute runs on the database's query executor rather than on the caller's thread, and the
    // same bound statement is rerun each time the LiveData is invalidated.
    return new ComputableLiveData<List<GetStudyMaterialsResult>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<GetStudyMaterialsResult> compute() {
        // The observer is created and registered on the first compute only. The tracker holds it
        // weakly, so this field is what keeps it alive for as long as the LiveData object is
        // reachable.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Review") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to the Review table marks the data stale, and ComputableLiveData then
              // calls compute again to publish a fresh list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per query; a missing column throws
          // IllegalArgumentException rather than letting the code read the wrong column.
          final int _cursorIndexOfAssessmentName = _cursor.getColumnIndexOrThrow("assessment_name");
          final int _cursorIndexOfContentAreaID = _cursor.getColumnIndexOrThrow("content_area_id");
          final int _cursorIndexOfContentAreaName = _cursor.getColumnIndexOrThrow("content_area_name");
          final int _cursorIndexOfCorrect = _cursor.getColumnIndexOrThrow("correct");
          final int _cursorIndexOfFocusedReviewData = _cursor.getColumnIndexOrThrow("focused_review_data");
          final int _cursorIndexOfLastAccessed = _cursor.getColumnIndexOrThrow("last_accessed");
          final int _cursorIndexOfResourceID = _cursor.getColumnIndexOrThrow("resource_id");
          final int _cursorIndexOfResourceTypeID = _cursor.getColumnIndexOrThrow("resource_type_id");
          final int _cursorIndexOfTestAttemptID = _cursor.getColumnIndexOrThrow("test_attempt_id");
          final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("time_stamp");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          // Presized to the row count so the list does not have to grow while it is filled.
          final List<GetStudyMaterialsResult> _result = new ArrayList<GetStudyMaterialsResult>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GetStudyMaterialsResult _item;
            _item = new GetStudyMaterialsResult();
            final String _tmpAssessmentName;
            _tmpAssessmentName = _cursor.getString(_cursorIndexOfAssessmentName);
            _item.setAssessmentName(_tmpAssessmentName);
            final Integer _tmpContentAreaID;
            // isNull is checked first so that a NULL integer column becomes a null Integer instead
            // of a number; text columns need no such check, because getString returns null for
            // NULL.
            if (_cursor.isNull(_cursorIndexOfContentAreaID)) {
              _tmpContentAreaID = null;
            } else {
              _tmpContentAreaID = _cursor.getInt(_cursorIndexOfContentAreaID);
            }
            _item.setContentAreaID(_tmpContentAreaID);
            final String _tmpContentAreaName;
            _tmpContentAreaName = _cursor.getString(_cursorIndexOfContentAreaName);
            _item.setContentAreaName(_tmpContentAreaName);
            final Integer _tmpCorrect;
            if (_cursor.isNull(_cursorIndexOfCorrect)) {
              _tmpCorrect = null;
            } else {
              _tmpCorrect = _cursor.getInt(_cursorIndexOfCorrect);
            }
            _item.setCorrect(_tmpCorrect);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfFocusedReviewData);
            // Turns the string written by bind back into data through the converter instance.
            _item.setFocusedReviewData(__dataConverters.toFocusedReviewData(_tmp));
            final String _tmpLastAccessed;
            _tmpLastAccessed = _cursor.getString(_cursorIndexOfLastAccessed);
            _item.setLastAccessed(_tmpLastAccessed);
            final Integer _tmpResourceID;
            if (_cursor.isNull(_cursorIndexOfResourceID)) {
              _tmpResourceID = null;
            } else {
              _tmpResourceID = _cursor.getInt(_cursorIndexOfResourceID);
            }
            _item.setResourceID(_tmpResourceID);
            final Integer _tmpResourceTypeID;
            if (_cursor.isNull(_cursorIndexOfResourceTypeID)) {
              _tmpResourceTypeID = null;
            } else {
              _tmpResourceTypeID = _cursor.getInt(_cursorIndexOfResourceTypeID);
            }
            _item.setResourceTypeID(_tmpResourceTypeID);
            final Integer _tmpTestAttemptID;
            if (_cursor.isNull(_cursorIndexOfTestAttemptID)) {
              _tmpTestAttemptID = null;
            } else {
              _tmpTestAttemptID = _cursor.getInt(_cursorIndexOfTestAttemptID);
            }
            _item.setTestAttemptID(_tmpTestAttemptID);
            final String _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
            _item.setTimeStamp(_tmpTimeStamp);
            final Integer _tmpTotal;
            if (_cursor.isNull(_cursorIndexOfTotal)) {
              _tmpTotal = null;
            } else {
              _tmpTotal = _cursor.getInt(_cursorIndexOfTotal);
            }
            _item.setTotal(_tmpTotal);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is released even when a column lookup or a conversion
          // throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this object is finalized, because every recompute
        // reuses it.
        _statement.release();
      }
    }.getLiveData();
  }
}
