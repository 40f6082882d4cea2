/*
 * Room database with version 3 covering events, decisions and agent commands, each served by its
 * own DAO.
 */
package cn.ralberel.app.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities=[LocalEvent::class, LocalDecision::class, AgentCommand::class], version=3, exportSchema=false)
abstract class AppDatabase : RoomDatabase() { abstract fun events(): EventDao; abstract fun decisions(): DecisionDao; abstract fun agentCommands(): AgentCommandDao }
