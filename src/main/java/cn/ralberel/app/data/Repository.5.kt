package cn.ralberel.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class Repository(context: Context) {
    private val database: AppDatabase = AppDatabase.get(context)
    private val session: StateFlow<UserSession?> = context.sessionDataStore.data.map { prefs ->
        val token = prefs[SESSION_TOKEN]
        if (token.isNullOrBlank()) null
        else UserSession(token, checkNotNull(prefs[USER_ID]), checkNotNull(prefs[ACCOUNT_EMAIL]), prefs[DEVICE_ID], prefs[ENDPOINT].orEmpty(), prefs[DISPLAY_NAME], prefs[AVATAR])
    }.stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.Eagerly, null)
    private val events: Flow<List<LocalEvent>> = database.events().observe()
    private val decisions: Flow<List<LocalDecision>> = database.decisions().observe()
    private val mutex = Mutex()

    // Syncs events and decisions from the server into the local database.
    // Local events that are still pending, failed or deleted are left untouched.
    suspend fun refreshRemote() = mutex.withLock {
        val current = session.value ?: return@withLock
        if (current.endpoint == "offline") return@withLock
        val owner = current.accountKey
        val eventsBody = authenticated("/v1/events") as JSONObject
        val serverEvents = itemObjects(eventsBody)
        val serverIds = serverEvents.map { it.getString("event_id") }.toSet()
        val localEvents = database.events()
        localEvents.all(owner).forEach { local ->
            if (local.syncState in listOf("synced", "conflict") && local.eventId !in serverIds) {
                localEvents.remove(owner, local.eventId)
            }
        }
        serverEvents.forEach { item ->
            val existing = localEvents.get(owner, item.getString("event_id"))
            // Skipping here keeps unsent local edits and local deletions from being overwritten by
            // the server copy.
            if (existing?.syncState in listOf("pending", "failed") || existing?.deleted == true) {
                return@forEach
            }
            localEvents.save(
                LocalEvent(
                    owner,
                    item.getString("event_id"),
                    item.getInt("revision"),
                    item.getString("event_type"),
                    item.getString("source_kind"),
                    item.getJSONObject("payload").getString("text"),
                    item.getString("captured_at"),
                    if (item.isNull("occurred_at")) null else item.getString("occurred_at"),
                    item.getString("timezone"),
                    "synced",
                    true,
                    false,
                    item.getInt("revision"),
                )
            )
        }
        val decisionsBody = authenticated("/v1/decisions") as JSONObject
        val serverDecisions = itemObjects(decisionsBody)
        val localDecisions = database.decisions()
        // Decisions are replaced wholesale, each stored as its raw JSON text.
        localDecisions.clear(owner)
        serverDecisions.forEach { item ->
            localDecisions.save(LocalDecision(owner, item.getString("decision_id"), item.toString()))
        }
    }

}
