/*
 * Holds the Room migration from schema 1 to 2 and a JSON list helper.
 */
package cn.ralberel.app.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import org.json.JSONObject

// Adds the agent_commands table introduced in schema version 2.
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The composite key allows one body for each account and path.
        db.execSQL("CREATE TABLE IF NOT EXISTS agent_commands (accountKey TEXT NOT NULL, path TEXT NOT NULL, body TEXT NOT NULL, PRIMARY KEY(accountKey,path))")
    }
}

/**
 * Returns an empty list when the key is missing or is not an array. Throws if an element is not an
 * object.
 */
fun JSONObject.itemObjects(key: String = "items"): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { array.getJSONObject(it) }
}
