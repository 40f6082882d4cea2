/*
 * Plain value holding a group's id, name and role string.
 */
package cn.ralberel.app.data

data class Group(val id: String, val name: String, val role: String)
