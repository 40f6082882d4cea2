/*
 * Stores agent commands in the agent_commands table, one text body per pair of account key and
 * path. save overwrites by key, remove deletes one key, all lists an account's rows and get
 * returns one row or null. Each method hands its work to CoroutinesRoom.execute with the caller's
 * continuation: writes pass true, and reads pass false along with a cancellation signal. The
 * insert adapter and the delete statement are built once in the constructor and shared by every
 * call. Each read acquires its own RoomSQLiteQuery and releases it when done.
 */
package cn.ralberel.app.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AgentCommandDao_Impl implements AgentCommandDao {
  private final RoomDatabase __db;

  // With INSERT OR REPLACE, saving a command whose accountKey and path already exist replaces the
  // stored body instead of failing on the primary key.
  private final EntityInsertionAdapter<AgentCommand> __insertionAdapterOfAgentCommand;

  // remove acquires this statement, binds it and releases it in a finally block, so the compiled
  // DELETE can be reused across calls.
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  public AgentCommandDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAgentCommand = new EntityInsertionAdapter<AgentCommand>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `agent_commands` (`accountKey`,`path`,`body`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AgentCommand entity) {
        // The bind positions 1 to 3 follow the column order in createQuery above.
        statement.bindString(1, entity.getAccountKey());
        statement.bindString(2, entity.getPath());
        statement.bindString(3, entity.getBody());
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM agent_commands WHERE accountKey=? AND path=?";
        return _query;
      }
    };
  }

  @Override
  public Object save(final AgentCommand command, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Changes are committed only when setTransactionSuccessful is reached. An exception from
        // insert ends the transaction without it, so the write is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAgentCommand.insert(command);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object remove(final String account, final String path,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // releases it even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, account);
        _argIndex = 2;
        _stmt.bindString(_argIndex, path);
        try {
          __db.beginTransaction();
          try {
            // Deleting a key that does not exist changes zero rows and still completes normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRemove.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object all(final String account,
      final Continuation<? super List<AgentCommand>> $completion) {
    // The query has no ORDER BY, so the order of the returned commands is not defined.
    final String _sql = "SELECT * FROM agent_commands WHERE accountKey=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    // The signal lets cancelling the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AgentCommand>>() {
      @Override
      @NonNull
      public List<AgentCommand> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          // The list is sized from the cursor's row count. An account with no commands yields an
          // empty list, not null.
          final List<AgentCommand> _result = new ArrayList<AgentCommand>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            final AgentCommand _item = new AgentCommand(_tmpAccountKey,_tmpPath,_tmpBody);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object is released only after the cursor is closed, which ends this one-shot
          // read.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String account, final String path,
      final Continuation<? super AgentCommand> $completion) {
    final String _sql = "SELECT * FROM agent_commands WHERE accountKey=? AND path=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    _argIndex = 2;
    _statement.bindString(_argIndex, path);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AgentCommand>() {
      @Override
      @Nullable
      public AgentCommand call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
          final AgentCommand _result;
          // accountKey and path form the primary key, so at most one row can match. When
          // moveToFirst finds none, the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            _result = new AgentCommand(_tmpAccountKey,_tmpPath,_tmpBody);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // None of the DAO's columns need a type converter, so the list is empty.
    return Collections.emptyList();
  }
}
