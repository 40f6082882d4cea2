/*
 * Backs AppDatabase with three tables: events, decisions and agent_commands, each keyed by
 * accountKey plus a second id. createOpenHelper builds a RoomOpenHelper delegate at schema version
 * 3. That delegate creates the tables and records the identity hash, drops them for destructive
 * migrations, and checks the live schema against the expected one. On open, it stores the database
 * and starts invalidation tracking, which the flow queries rely on to re-run. The three DAO
 * accessors each create their DAO on first use and cache it. clearAllTables empties all three
 * tables in one transaction.
 */
package cn.ralberel.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile makes a DAO that another thread assigned under the lock fully visible to the
  // unsynchronized first check in the accessor.
  private volatile EventDao _eventDao;

  private volatile DecisionDao _decisionDao;

  private volatile AgentCommandDao _agentCommandDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper compares version 3 with the version stored in the database file to decide
    // whether to create, migrate or only validate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The primary key is the pair (accountKey, eventId). occurredAt is the only column that
        // may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`accountKey` TEXT NOT NULL, `eventId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `sourceKind` TEXT NOT NULL, `text` TEXT NOT NULL, `capturedAt` TEXT NOT NULL, `occurredAt` TEXT, `timezone` TEXT NOT NULL, `syncState` TEXT NOT NULL, `consentToUpload` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `serverRevision` INTEGER NOT NULL, PRIMARY KEY(`accountKey`, `eventId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `decisions` (`accountKey` TEXT NOT NULL, `decisionId` TEXT NOT NULL, `body` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `decisionId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `agent_commands` (`accountKey` TEXT NOT NULL, `path` TEXT NOT NULL, `body` TEXT NOT NULL, PRIMARY KEY(`accountKey`, `path`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must match the identity hash passed at the end of the delegate.
        // RoomOpenHelper compares the two on open, so a schema change has to update both.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a4d1a96163f92cc2d1194089d7aee0a7')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // These drops serve destructive migration. Registered callbacks hear about it only after
        // all three tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `events`");
        db.execSQL("DROP TABLE IF EXISTS `decisions`");
        db.execSQL("DROP TABLE IF EXISTS `agent_commands`");
        // mCallbacks is null when no callback was registered, hence the check before looping.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker initialised before the callbacks run, so a
        // callback's onOpen already sees a fully working database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration step; onPostMigrate has nothing to do.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The Column arguments are name, type, NOT NULL, primary-key position and default.
        // Positions 1 for accountKey and 2 for eventId describe PRIMARY KEY(accountKey, eventId);
        // every other column has 0.
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(13);
        _columnsEvents.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("sourceKind", new TableInfo.Column("sourceKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("capturedAt", new TableInfo.Column("capturedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("occurredAt", new TableInfo.Column("occurredAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("timezone", new TableInfo.Column("timezone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("consentToUpload", new TableInfo.Column("consentToUpload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("serverRevision", new TableInfo.Column("serverRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(db, "events");
        // The first mismatched table ends validation with a failure that prints the expected and
        // found structure. The later tables are not checked.
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(cn.ralberel.app.data.LocalEvent).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsDecisions = new HashMap<String, TableInfo.Column>(3);
        _columnsDecisions.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecisions.put("decisionId", new TableInfo.Column("decisionId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDecisions.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDecisions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDecisions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDecisions = new TableInfo("decisions", _columnsDecisions, _foreignKeysDecisions, _indicesDecisions);
        final TableInfo _existingDecisions = TableInfo.read(db, "decisions");
        if (!_infoDecisions.equals(_existingDecisions)) {
          return new RoomOpenHelper.ValidationResult(false, "decisions(cn.ralberel.app.data.LocalDecision).\n"
                  + " Expected:\n" + _infoDecisions + "\n"
                  + " Found:\n" + _existingDecisions);
        }
        final HashMap<String, TableInfo.Column> _columnsAgentCommands = new HashMap<String, TableInfo.Column>(3);
        _columnsAgentCommands.put("accountKey", new TableInfo.Column("accountKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgentCommands.put("path", new TableInfo.Column("path", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAgentCommands.put("body", new TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAgentCommands = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAgentCommands = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAgentCommands = new TableInfo("agent_commands", _columnsAgentCommands, _foreignKeysAgentCommands, _indicesAgentCommands);
        final TableInfo _existingAgentCommands = TableInfo.read(db, "agent_commands");
        if (!_infoAgentCommands.equals(_existingAgentCommands)) {
          return new RoomOpenHelper.ValidationResult(false, "agent_commands(cn.ralberel.app.data.AgentCommand).\n"
                  + " Expected:\n" + _infoAgentCommands + "\n"
                  + " Found:\n" + _existingAgentCommands);
        }
        // Reached only when all three tables match their expected structure.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a4d1a96163f92cc2d1194089d7aee0a7", "0b95f4fdd97c7a491c323ed767cc9d45");
    // The helper opens the file named in config through the configured factory, using the callback
    // built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views. Writes to the three listed tables notify observers,
    // which is what re-runs flows such as the decision list.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events","decisions","agent_commands");
  }

  @Override
  public void clearAllTables() {
    // The clear is blocked on the main thread because it does blocking work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `decisions`");
      _db.execSQL("DELETE FROM `agent_commands`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The WAL checkpoint runs after the transaction ends. VACUUM is skipped while an outer
      // transaction is still open, because SQLite refuses to vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO reports an empty converter list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventDao.class, EventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DecisionDao.class, DecisionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AgentCommandDao.class, AgentCommandDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs, and getAutoMigrations below returns no migrations.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the unsynchronized read serves every call after the first, and the
  // check repeated under the lock ensures only one EventDao_Impl is created.
  @Override
  public EventDao events() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public DecisionDao decisions() {
    if (_decisionDao != null) {
      return _decisionDao;
    } else {
      synchronized(this) {
        if(_decisionDao == null) {
          _decisionDao = new DecisionDao_Impl(this);
        }
        return _decisionDao;
      }
    }
  }

  @Override
  public AgentCommandDao agentCommands() {
    if (_agentCommandDao != null) {
      return _agentCommandDao;
    } else {
      synchronized(this) {
        if(_agentCommandDao == null) {
          _agentCommandDao = new AgentCommandDao_Impl(this);
        }
        return _agentCommandDao;
      }
    }
  }
}
