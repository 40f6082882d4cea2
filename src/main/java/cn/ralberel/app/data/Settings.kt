/*
 * Declares a fixed local API origin, a Preferences DataStore named settings reachable from any
 * Context, and the string keys stored in it.
 */
package cn.ralberel.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

const val API_ORIGIN = "http://127.0.0.1:8765"

/**
 * The property delegate gives every Context the same DataStore instance for this file.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object Keys {
    val endpoint = stringPreferencesKey("endpoint")
    val theme = stringPreferencesKey("theme")
}
