/*
 * Room access to decisions stored per account.
 */
package cn.ralberel.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

/**
 * observe emits a new list, newest first, whenever the table changes; clear removes only the given
 * account's rows.
 */
@Dao interface DecisionDao { @Insert(onConflict=OnConflictStrategy.REPLACE) suspend fun save(decision: LocalDecision); @Query("SELECT * FROM decisions WHERE accountKey=:account ORDER BY createdAt DESC") fun observe(account: String): Flow<List<LocalDecision>>; @Query("DELETE FROM decisions WHERE accountKey=:account") suspend fun clear(account: String) }
