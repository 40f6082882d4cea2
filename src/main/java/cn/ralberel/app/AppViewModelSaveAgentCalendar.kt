/*
 * Writes the string under the content key of data to the URI, throwing when the resolver opens no
 * stream.
 */
package cn.ralberel.app

import android.app.Application
import android.net.Uri
import org.json.JSONObject

fun AppViewModel.writeAgentCalendar(uri: Uri, data: JSONObject) {
  requireNotNull(getApplication<Application>().contentResolver.openOutputStream(uri)).use { output ->
    output.write(data.getString("content").toByteArray())
  }
}
