/*
 * Room access to events stored per account, including tracking of their sync state through
 * syncStatus and revision numbers.
 */
package cn.ralberel.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

/**
 * pending returns rows in the pending, conflict or failed state, so failed and conflicting events
 * are offered again. mark updates a row only while its localRevision still equals the given one,
 * so an event edited after the upload started is left unchanged and stays pending. On a match,
 * baseRevision takes the server's revision.
 */
@Dao interface EventDao { @Query("SELECT * FROM events WHERE accountKey=:account ORDER BY createdAt DESC") fun observe(account: String): Flow<List<LocalEvent>>; @Insert(onConflict=OnConflictStrategy.REPLACE) suspend fun save(event: LocalEvent); @Query("SELECT * FROM events WHERE accountKey=:account AND syncStatus IN ('pending','conflict','failed')") suspend fun pending(account: String): List<LocalEvent>; @Query("SELECT * FROM events WHERE accountKey=:account AND id=:id") suspend fun get(account: String, id: String): LocalEvent?; @Query("UPDATE events SET syncStatus=:status, baseRevision=:serverRevision WHERE accountKey=:account AND id=:id AND localRevision=:revision") suspend fun mark(account: String, id: String, revision: Int, status: String, serverRevision: Int); @Query("DELETE FROM events WHERE accountKey=:account AND id=:id") suspend fun remove(account: String, id: String); @Query("DELETE FROM events WHERE accountKey=:account") suspend fun clear(account: String); @Query("SELECT * FROM events WHERE accountKey=:account") suspend fun all(account: String): List<LocalEvent> }
