/*
 * Stores decisions in the decisions table, one text body per pair of account key and decision id.
 * save overwrites by key and clear deletes every decision of one account. observe returns a Flow
 * that re-runs its query whenever the decisions table changes. Both writes go through
 * CoroutinesRoom.execute with the write flag and an explicit transaction. The insert adapter and
 * the delete statement are built once in the constructor and shared by every call.
 */
package cn.ralberel.app.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DecisionDao_Impl implements DecisionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LocalDecision> __insertionAdapterOfLocalDecision;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public DecisionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalDecision = new EntityInsertionAdapter<LocalDecision>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With INSERT OR REPLACE, saving an existing (accountKey, decisionId) replaces the row,
        // which also moves it to the front of observe's order.
        return "INSERT OR REPLACE INTO `decisions` (`accountKey`,`decisionId`,`body`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalDecision entity) {
        statement.bindString(1, entity.getAccountKey());
        statement.bindString(2, entity.getDecisionId());
        statement.bindString(3, entity.getBody());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The delete is keyed on accountKey alone, so it removes all of the account's decisions at
        // once.
        final String _query = "DELETE FROM decisions WHERE accountKey=?";
        return _query;
      }
    };
  }

  @Override
  public Object save(final LocalDecision decision, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLocalDecision.insert(decision);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clear(final String account, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, account);
        // Binding happens before the transaction opens. The statement is released in the outer
        // finally even when the delete throws.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<LocalDecision>> observe(final String account) {
    // INSERT OR REPLACE gives a saved row a new rowid, so rowid order is newest saved first.
    final String _sql = "SELECT * FROM decisions WHERE accountKey=? ORDER BY rowid DESC";
    // One query object serves every emission of the flow. Only the cursor is closed after each
    // run, and the statement is released when the callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    // Listing the decisions table makes each write to it trigger a fresh query, and subscribers
    // receive the new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"decisions"}, new Callable<List<LocalDecision>>() {
      @Override
      @NonNull
      public List<LocalDecision> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfDecisionId = CursorUtil.getColumnIndexOrThrow(_cursor, "decisionId");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          // An account with no decisions emits an empty list.
          final List<LocalDecision> _result = new ArrayList<LocalDecision>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpDecisionId;
            _tmpDecisionId = _cursor.getString(_cursorIndexOfDecisionId);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final LocalDecision _item = new LocalDecision(_tmpAccountKey,_tmpDecisionId,_tmpBody);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
