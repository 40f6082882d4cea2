/*
 * Holds one decision body as raw text, keyed by account and decision identifier.
 */
package cn.ralberel.app.data

data class LocalDecision(
    val accountKey: String,
    val decisionId: String,
    val body: String,
)
