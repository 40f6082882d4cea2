/*
 * Models one locally captured event and turns it into an upload payload. Defaults supply a random
 * identifier, revision 1, a manual note, the current time and the device timezone, so callers need
 * only give the account key and text.
 */
package cn.ralberel.app.data

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import org.json.JSONObject

data class LocalEvent(
    val accountKey: String,
    val eventId: String = UUID.randomUUID().toString(),
    val revision: Int = 1,
    val eventType: String = "note",
    val sourceKind: String = "manual",
    val text: String,
    val capturedAt: String = Instant.now().toString(),
    val occurredAt: String? = null,
    val timezone: String = ZoneId.systemDefault().id,
    val syncState: String = "local",
    val consentToUpload: Boolean = false,
    val deleted: Boolean = false,
    val serverRevision: Int = 0,
) {
    /**
     * Writes schema version 1 with review status fixed to confirmed and the text nested under
     * payload. A null occurredAt is sent as JSON null so the key is kept. Account, sync, consent,
     * deletion and server-revision fields stay local.
     */
    fun toPayload(): JSONObject =
        JSONObject()
            .put("schema_version", 1)
            .put("event_id", eventId)
            .put("revision", revision)
            .put("event_type", eventType)
            .put("source_kind", sourceKind)
            .put("captured_at", capturedAt)
            .put("occurred_at", occurredAt ?: JSONObject.NULL)
            .put("timezone", timezone)
            .put("review_status", "confirmed")
            .put("payload", JSONObject().put("text", text))
}
