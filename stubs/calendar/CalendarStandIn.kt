// Stand-in for the device's calendar provider (CalendarContract, authority "com.android.calendar") in tests: instances inserted as rows, answered by the Instances query.
package cn.ralberel.app.capture

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Instances

class CalendarStandIn : ContentProvider() {
  private val rows = mutableListOf<ContentValues>()

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    rows += ContentValues(values)
    return ContentUris.withAppendedId(uri, rows.size.toLong())
  }

  // instances/when/<begin>/<end>: the instances overlapping the range, with the asked columns, sorted "<column> ASC|DESC".
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
    val (begin, end) = uri.pathSegments.takeLast(2).map(String::toLong)
    val columns = projection ?: arrayOf(Instances.TITLE, Instances.BEGIN, Instances.END, Instances.EVENT_LOCATION)
    var found = rows.filter { it.getAsLong(Instances.BEGIN) <= end && it.getAsLong(Instances.END) >= begin }
    sortOrder?.split(" ")?.let { order ->
      found = found.sortedBy { it.getAsLong(order[0]) }
      if (order.getOrNull(1).equals("DESC", true)) found = found.reversed()
    }
    return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
  }

  override fun getType(uri: Uri): String? = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
