package cn.ralberel.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(
    private val database: AppDatabase,
    private val session: StateFlow<UserSession?>,
    val events: Flow<List<LocalEvent>>,
    val decisions: Flow<List<LocalDecision>>,
) {
    /**
     * Serialises each read-then-save on events, so concurrent calls cannot overwrite each other's
     * update.
     */
    private val mutex = Mutex()

    suspend fun uploadEvent(id: String) {
        mutex.withLock {
            // With no session this throws IllegalArgumentException.
            val session = requireNotNull(session.value)
            // An offline session cannot upload and fails with IllegalStateException.
            check(session.endpoint != "offline") { "\u8bf7\u767b\u5f55\u6d4b\u8bd5\u8d26\u53f7\u540e\u4e0a\u4f20" }
            val event = requireNotNull(database.events().get(session.accountKey, id))
            // Conflicted events are refused before being marked for upload.
            check(event.syncState != "conflict") { "\u7248\u672c\u51b2\u7a81\uff0c\u8bf7\u5148\u4ece\u4e91\u7aef\u6062\u590d\u8fd9\u6761\u8bb0\u5f55" }
            database.events().save(event.copy(syncState = "pending", consentToUpload = true))
            scheduleSync(session.accountKey)
        }
    }

    suspend fun removeEvent(id: String) {
        mutex.withLock {
            val session = requireNotNull(session.value)
            val event = database.events().get(session.accountKey, id)
            when {
                // Nothing stored under this id, so there is nothing to remove.
                event == null -> Unit
                // Never uploaded and not marked for upload: delete locally only.
                event.serverRevision <= 0 && !event.consentToUpload -> {
                    database.events().remove(session.accountKey, id)
                    // Decisions for the account are cleared whenever an event is removed.
                    database.decisions().clear(session.accountKey)
                }
                // Known to the server: mark as deleted and let the sync push the removal.
                else -> {
                    // Kept as a deleted row rather than removed, so the sync still has a record to
                    // send.
                    database.events().save(event.copy(syncState = "pending", consentToUpload = true, deleted = true))
                    scheduleSync(session.accountKey)
                    database.decisions().clear(session.accountKey)
                }
            }
        }
    }

}
