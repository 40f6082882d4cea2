/*
 * Room access to stored command bodies, where every query is scoped to one account, and a row is
 * found by its account and path pair.
 */
package cn.ralberel.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * save replaces any row with the same account and path, so saving twice keeps only the latest
 * body; get returns null and remove changes nothing when no row matches.
 */
@Dao interface AgentCommandDao { @Query("SELECT * FROM agent_commands WHERE accountKey=:account") suspend fun all(account: String): List<AgentCommand>; @Query("SELECT * FROM agent_commands WHERE accountKey=:account AND path=:path") suspend fun get(account: String, path: String): AgentCommand?; @Insert(onConflict=OnConflictStrategy.REPLACE) suspend fun save(command: AgentCommand); @Query("DELETE FROM agent_commands WHERE accountKey=:account AND path=:path") suspend fun remove(account: String, path: String) }
