/*
 * Persists LocalEvent rows in the SQLite events table, scoped by account key and event id, and
 * maps rows back into LocalEvent objects. The four writes (save, mark, remove, clear) each hand a
 * callable to CoroutinesRoom.execute, which runs it as a suspend call inside its own database
 * transaction. The reads come in two kinds: observe returns a Flow that re-runs its query whenever
 * Room reports a change to events, while get, pending and all run once and return. All methods
 * share the database handle and the reusable statements built in the constructor; each shared
 * statement must be released after it is acquired.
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

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDao_Impl implements EventDao {
  // Single handle used for every transaction, cursor query and table-change notification in this
  // class.
  private final RoomDatabase __db;

  // Turns one LocalEvent into the 13 bound parameters of the insert statement; used only by save.
  private final EntityInsertionAdapter<LocalEvent> __insertionAdapterOfLocalEvent;

  // A reusable compiled UPDATE; each acquire must be matched by a release, as mark does in its
  // outer finally block.
  private final SharedSQLiteStatement __preparedStmtOfMark;

  private final SharedSQLiteStatement __preparedStmtOfRemove;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Only defines the SQL text and binding rules for later calls; no row is read or written while
  // constructing.
  public EventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalEvent = new EntityInsertionAdapter<LocalEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a new row that clashes with an existing row on a uniqueness constraint
        // replaces that row instead of failing, so save overwrites every column, syncState and
        // serverRevision included.
        return "INSERT OR REPLACE INTO `events` (`accountKey`,`eventId`,`revision`,`eventType`,`sourceKind`,`text`,`capturedAt`,`occurredAt`,`timezone`,`syncState`,`consentToUpload`,`deleted`,`serverRevision`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalEvent entity) {
        // Placeholder numbers follow the column order in the INSERT text, so adding or reordering
        // a column means changing the query, these binds and every cursor reader below together.
        statement.bindString(1, entity.getAccountKey());
        statement.bindString(2, entity.getEventId());
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getEventType());
        statement.bindString(5, entity.getSourceKind());
        statement.bindString(6, entity.getText());
        statement.bindString(7, entity.getCapturedAt());
        // occurredAt is the only field checked for null before binding; it is bound as SQL NULL so
        // readers can restore it as a Java null.
        if (entity.getOccurredAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getOccurredAt());
        }
        statement.bindString(9, entity.getTimezone());
        statement.bindString(10, entity.getSyncState());
        // Booleans are stored as integers 1 or 0; readers treat any nonzero value as true, so
        // consentToUpload true is written as 1 and read back as true.
        final int _tmp = entity.getConsentToUpload() ? 1 : 0;
        statement.bindLong(11, _tmp);
        final int _tmp_1 = entity.getDeleted() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        statement.bindLong(13, entity.getServerRevision());
      }
    };
    this.__preparedStmtOfMark = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matching on revision makes this a guarded update: if the row now holds revision 3 and
        // mark is called with revision 2, zero rows match and the newer row keeps its state. Zero
        // matches is not reported, because the affected-row count is discarded.
        final String _query = "UPDATE events SET syncState=?,serverRevision=? WHERE accountKey=? AND eventId=? AND revision=?";
        return _query;
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes the row whatever its deleted flag is, so this removes the row outright rather
        // than marking it.
        final String _query = "DELETE FROM events WHERE accountKey=? AND eventId=?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes every row stored under one account key; rows of other accounts are untouched.
        final String _query = "DELETE FROM events WHERE accountKey=?";
        return _query;
      }
    };
  }

  // The true argument asks Room to run the callable in a transaction context. The explicit begin
  // and end around the insert mean an exception skips setTransactionSuccessful, so endTransaction
  // rolls the insert back.
  @Override
  public Object save(final LocalEvent event, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Binds the entity through the adapter's bind method and executes the INSERT OR REPLACE
          // for this one row.
          __insertionAdapterOfLocalEvent.insert(event);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets syncState and serverRevision for one stored revision of an event. The caller supplies the
  // revision it last read; the WHERE clause makes the update a no-op if that revision has since
  // been replaced.
  @Override
  public Object mark(final String account, final String id, final int revision,
      final String status, final int serverRevision, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMark.acquire();
        int _argIndex = 1;
        // Binding goes by SQL placeholder position, not parameter order: status fills placeholder
        // 1 and serverRevision placeholder 2, because the SET clause comes before the WHERE
        // clause.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, serverRevision);
        _argIndex = 3;
        _stmt.bindString(_argIndex, account);
        _argIndex = 4;
        _stmt.bindString(_argIndex, id);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, revision);
        // The outer finally returns the shared statement even if the update or transaction throws,
        // so the next mark call can reuse it.
        try {
          __db.beginTransaction();
          try {
            // The returned row count is ignored, so callers cannot tell whether the guarded update
            // matched.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMark.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes one event of one account in its own transaction; a missing row is not an error and
  // leaves the table unchanged.
  @Override
  public Object remove(final String account, final String id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, account);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        // Parameters are bound before the transaction starts; the statement is released in the
        // outer finally whatever happens inside.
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
          __preparedStmtOfRemove.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes all rows of one account in a single transaction, so either every matching row goes or,
  // on failure, none does.
  @Override
  public Object clear(final String account, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, account);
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

  // Builds the query once and binds the account outside the callable, because the returned Flow
  // re-runs the same callable each time Room reports a change to events. Soft-deleted rows are
  // left out, and capturedAt is compared as text, so newest-first ordering holds only as far as
  // the stored strings sort in time order.
  @Override
  public Flow<List<LocalEvent>> observe(final String account) {
    final String _sql = "SELECT * FROM events WHERE accountKey=? AND deleted=0 ORDER BY capturedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    // Watches only the events table; changes to any row of it trigger a re-query, even rows of
    // other accounts. The false argument means the query is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"events"}, new Callable<List<LocalEvent>>() {
      @Override
      @NonNull
      public List<LocalEvent> call() throws Exception {
        // Runs the prepared query; the false argument requests no cancellation signal, and the
        // cursor is closed in finally on every run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, not position, so the SELECT * order does not matter, but a
          // missing column throws instead of yielding defaults.
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
          final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfConsentToUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "consentToUpload");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfServerRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRevision");
          // The list is presized to the row count; an empty result gives an empty list, never
          // null.
          final List<LocalEvent> _result = new ArrayList<LocalEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCapturedAt;
            _tmpCapturedAt = _cursor.getString(_cursorIndexOfCapturedAt);
            final String _tmpOccurredAt;
            // Checks for NULL explicitly so a missing occurredAt comes back as null rather than
            // some other value.
            if (_cursor.isNull(_cursorIndexOfOccurredAt)) {
              _tmpOccurredAt = null;
            } else {
              _tmpOccurredAt = _cursor.getString(_cursorIndexOfOccurredAt);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final boolean _tmpConsentToUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfConsentToUpload);
            // Any nonzero integer decodes to true, matching the 1 and 0 written by the insert
            // adapter.
            _tmpConsentToUpload = _tmp != 0;
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            final int _tmpServerRevision;
            _tmpServerRevision = _cursor.getInt(_cursorIndexOfServerRevision);
            // Constructor arguments follow the same field order as the column reads above;
            // reordering the LocalEvent constructor would require changing this call.
            final LocalEvent _item = new LocalEvent(_tmpAccountKey,_tmpEventId,_tmpRevision,_tmpEventType,_tmpSourceKind,_tmpText,_tmpCapturedAt,_tmpOccurredAt,_tmpTimezone,_tmpSyncState,_tmpConsentToUpload,_tmpDeleted,_tmpServerRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement must stay bound across every re-run of the Flow, so it is not released after
      // each query; it is released only when the callable object is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the matching row or null. It reads only the first row and does not filter on deleted,
  // so soft-deleted rows are returned too.
  @Override
  public Object get(final String account, final String id,
      final Continuation<? super LocalEvent> $completion) {
    final String _sql = "SELECT * FROM events WHERE accountKey=? AND eventId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    _argIndex = 2;
    _statement.bindString(_argIndex, id);
    // The cancellation signal lets Room abort the running query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument runs the read outside a transaction, as a single query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocalEvent>() {
      @Override
      @Nullable
      public LocalEvent call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
          final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfConsentToUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "consentToUpload");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfServerRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRevision");
          final LocalEvent _result;
          // moveToFirst returns false on an empty cursor, which is the only path that yields a
          // null result.
          if (_cursor.moveToFirst()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCapturedAt;
            _tmpCapturedAt = _cursor.getString(_cursorIndexOfCapturedAt);
            final String _tmpOccurredAt;
            if (_cursor.isNull(_cursorIndexOfOccurredAt)) {
              _tmpOccurredAt = null;
            } else {
              _tmpOccurredAt = _cursor.getString(_cursorIndexOfOccurredAt);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final boolean _tmpConsentToUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfConsentToUpload);
            _tmpConsentToUpload = _tmp != 0;
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            final int _tmpServerRevision;
            _tmpServerRevision = _cursor.getInt(_cursorIndexOfServerRevision);
            _result = new LocalEvent(_tmpAccountKey,_tmpEventId,_tmpRevision,_tmpEventType,_tmpSourceKind,_tmpText,_tmpCapturedAt,_tmpOccurredAt,_tmpTimezone,_tmpSyncState,_tmpConsentToUpload,_tmpDeleted,_tmpServerRevision);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // One-shot reads release the pooled query right after closing the cursor, unlike
          // observe, which keeps its query for re-runs.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the rows of one account that are ready to upload: consent given and syncState pending
  // or failed. It has no ORDER BY, so row order is whatever SQLite returns, and deleted rows are
  // not excluded.
  @Override
  public Object pending(final String account,
      final Continuation<? super List<LocalEvent>> $completion) {
    // These string literals must match, exactly and case-sensitively, the syncState values written
    // by save and mark; any other state, or consentToUpload 0, keeps a row out of the result.
    final String _sql = "SELECT * FROM events WHERE accountKey=? AND consentToUpload=1 AND syncState IN ('pending','failed')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalEvent>>() {
      @Override
      @NonNull
      public List<LocalEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
          final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfConsentToUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "consentToUpload");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfServerRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRevision");
          // An account with nothing pending yields an empty list, not null.
          final List<LocalEvent> _result = new ArrayList<LocalEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCapturedAt;
            _tmpCapturedAt = _cursor.getString(_cursorIndexOfCapturedAt);
            final String _tmpOccurredAt;
            if (_cursor.isNull(_cursorIndexOfOccurredAt)) {
              _tmpOccurredAt = null;
            } else {
              _tmpOccurredAt = _cursor.getString(_cursorIndexOfOccurredAt);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final boolean _tmpConsentToUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfConsentToUpload);
            _tmpConsentToUpload = _tmp != 0;
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            final int _tmpServerRevision;
            _tmpServerRevision = _cursor.getInt(_cursorIndexOfServerRevision);
            final LocalEvent _item = new LocalEvent(_tmpAccountKey,_tmpEventId,_tmpRevision,_tmpEventType,_tmpSourceKind,_tmpText,_tmpCapturedAt,_tmpOccurredAt,_tmpTimezone,_tmpSyncState,_tmpConsentToUpload,_tmpDeleted,_tmpServerRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row of the account, including soft-deleted ones, in no defined order; an unknown
  // account yields an empty list.
  @Override
  public Object all(final String account, final Continuation<? super List<LocalEvent>> $completion) {
    final String _sql = "SELECT * FROM events WHERE accountKey=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, account);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalEvent>>() {
      @Override
      @NonNull
      public List<LocalEvent> call() throws Exception {
        // Same row mapping as pending and observe; any change to the column reads must be repeated
        // in all four readers.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAccountKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accountKey");
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfSourceKind = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceKind");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCapturedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "capturedAt");
          final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
          final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfConsentToUpload = CursorUtil.getColumnIndexOrThrow(_cursor, "consentToUpload");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          final int _cursorIndexOfServerRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "serverRevision");
          final List<LocalEvent> _result = new ArrayList<LocalEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpAccountKey;
            _tmpAccountKey = _cursor.getString(_cursorIndexOfAccountKey);
            final String _tmpEventId;
            _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            final int _tmpRevision;
            _tmpRevision = _cursor.getInt(_cursorIndexOfRevision);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpSourceKind;
            _tmpSourceKind = _cursor.getString(_cursorIndexOfSourceKind);
            final String _tmpText;
            _tmpText = _cursor.getString(_cursorIndexOfText);
            final String _tmpCapturedAt;
            _tmpCapturedAt = _cursor.getString(_cursorIndexOfCapturedAt);
            final String _tmpOccurredAt;
            if (_cursor.isNull(_cursorIndexOfOccurredAt)) {
              _tmpOccurredAt = null;
            } else {
              _tmpOccurredAt = _cursor.getString(_cursorIndexOfOccurredAt);
            }
            final String _tmpTimezone;
            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
            final String _tmpSyncState;
            _tmpSyncState = _cursor.getString(_cursorIndexOfSyncState);
            final boolean _tmpConsentToUpload;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfConsentToUpload);
            _tmpConsentToUpload = _tmp != 0;
            final boolean _tmpDeleted;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDeleted);
            _tmpDeleted = _tmp_1 != 0;
            final int _tmpServerRevision;
            _tmpServerRevision = _cursor.getInt(_cursorIndexOfServerRevision);
            final LocalEvent _item = new LocalEvent(_tmpAccountKey,_tmpEventId,_tmpRevision,_tmpEventType,_tmpSourceKind,_tmpText,_tmpCapturedAt,_tmpOccurredAt,_tmpTimezone,_tmpSyncState,_tmpConsentToUpload,_tmpDeleted,_tmpServerRevision);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in finally so the query returns to the pool even if mapping a row throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because no column needs a type converter: every field maps directly to a
  // string, an integer or a boolean stored as 0 or 1.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
