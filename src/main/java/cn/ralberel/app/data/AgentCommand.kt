/*
 * Room entity storing one command body per account, keyed by the pair of accountKey and path.
 */
package cn.ralberel.app.data

import androidx.room.Entity

@Entity(tableName="agent_commands", primaryKeys=["accountKey", "path"])
data class AgentCommand(val accountKey: String, val path: String, val body: String)
