package cn.ralberel.app.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit

class Repository(context: Context) {
    private val context = context.applicationContext
    private val database = AppDatabase.create(this.context)
    private val sessions = SessionStore(this.context)
    private val mutex = Mutex()

    private val sessionState = MutableStateFlow(sessions.load())
    val session: StateFlow<UserSession?> = sessionState

    @OptIn(ExperimentalCoroutinesApi::class)
    val events: Flow<List<LocalEvent>> = sessionState.flatMapLatest { active ->
        if (active == null) flowOf(emptyList()) else database.events().observeVisible(active.accountKey)
    }

    suspend fun logout(): Boolean = mutex.withLock {
        val active = session.value ?: return true
        // 无论远端是否注销成功，都清除本地会话
        val remoteDisconnected = try {
            // Offline sessions never call the server and count as disconnected.
            if (active.endpoint == "offline") true else try {
                authenticated("/v1/auth/logout", "POST")
                true
            } catch (e: IOException) {
                false
            } catch (e: ApiFailure) {
                false
            }
        } finally {
            // Runs even if the logout call throws or the coroutine is cancelled. The unique name
            // must match the one in scheduleSync so that this account's queued upload is dropped.
            WorkManager.getInstance(context).cancelUniqueWork("sync:" + active.accountKey)

            sessions.clear()
            sessionState.value = null
        }
        remoteDisconnected
    }

    // 本地保存先写数据库；需要上传时再安排后台同步。
    // existingId 用于编辑已有线索，沿用其 eventId。
    suspend fun saveEvent(
        text: String,
        source: String,
        type: String,
        upload: Boolean,
        existingId: String? = null,
        occurredAt: String? = null
    ): LocalEvent = mutex.withLock {
        Validation.eventText(text)?.let { throw IllegalArgumentException(it) }

        val active = session.value ?: throw IllegalArgumentException("请先登录或进入离线体验")

        val previous = existingId?.let { database.events().get(active.accountKey, it) }
        // Edits are refused while an upload is pending or has failed, so queued content is not
        // changed underneath it.
        val synchronizing = previous?.syncState == "pending" || previous?.syncState == "failed"
        check(!synchronizing) { "请先完成这条线索的同步，再修改内容" }

        val confirmedRevision = previous?.serverRevision ?: 0
        // An event the server has already confirmed (revision > 0) is queued again on any edit,
        // even when upload is false. Offline sessions never queue.
        val shouldQueue = (upload || confirmedRevision > 0) && active.endpoint != "offline"
        val event = LocalEvent(
            accountKey = active.accountKey,
            eventId = previous?.eventId ?: UUID.randomUUID().toString(),
            version = if (confirmedRevision > 0) confirmedRevision + 1 else 1,
            text = text.trim(),
            sourceKind = previous?.sourceKind ?: source,
            eventType = previous?.eventType ?: type,
            capturedAt = previous?.capturedAt ?: Instant.now().toString(),
            occurredAt = occurredAt ?: previous?.occurredAt,
            syncState = if (shouldQueue) "pending" else "local",
            cloudSyncEnabled = shouldQueue,
            serverRevision = confirmedRevision
        )

        database.events().save(event)
        if (shouldQueue) scheduleSync(active.accountKey)
        event
    }

    fun scheduleSync(accountKey: String) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("account" to accountKey))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork("sync:" + accountKey, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
