/*
 * Immutable calendar item holding a title, display text and start time.
 */
package cn.ralberel.app.capture

data class CalendarEntry(val title: String, val text: String, val startsAt: String)
