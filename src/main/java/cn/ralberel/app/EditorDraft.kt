/*
 * Immutable editor draft state whose fields all have defaults, so EditorDraft() is an empty manual
 * note.
 */
package cn.ralberel.app

import android.net.Uri

data class EditorDraft(
  val text: String = "", val source: String = "manual", val type: String = "note",
  val id: String? = null, val upload: Boolean = false, val occurredAt: String? = null,
  val uploaded: Boolean = false, val imageUri: Uri? = null,
)
