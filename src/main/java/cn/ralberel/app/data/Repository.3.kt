package cn.ralberel.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Repository(
    private val database: AppDatabase,
    private val session: StateFlow<UserSession?>,
    private val events: Flow<List<LocalEvent>>
) {
    /**
     * Serializes sync runs so one pending event is never pushed twice at once.
     */
    private val mutex = Mutex()

    /**
     * Pushes the pending local events to the server under the mutex and records each outcome
     * in the database. A failed event is marked "conflict" or "failed" and the error is rethrown.
     */
    suspend fun sync(expectedAccount: String? = null) = mutex.withLock {
        val active = session.value
        if (
            active == null ||
            active.endpoint == "offline" ||
            (expectedAccount != null && expectedAccount != active.accountKey)
        ) {
            return@withLock
        }
        for (event in database.events().pending(active.accountKey)) {
            try {
                if (event.deleted) {
                    authenticated("/v1/events/${event.eventId}", "DELETE")
                    database.events().remove(active.accountKey, event.eventId)
                } else {
                    authenticated("/v1/events", "POST", event.toPayload())
                    database.events().mark(active.accountKey, event.eventId, event.revision, "synced", event.revision)
                }
            } catch (error: Exception) {
                // Only 409 and 422 API failures count as conflicts.
                val status = if (error is ApiFailure && error.status in listOf(409, 422)) "conflict" else "failed"
                database.events().mark(
                    active.accountKey,
                    event.eventId,
                    event.revision,
                    status,
                    event.serverRevision
                )
                // Rethrowing stops the loop; later events stay pending for the next sync.
                throw error
            }
        }
    }
}
