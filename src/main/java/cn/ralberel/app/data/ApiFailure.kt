/*
 * Carries the HTTP status with the message shown to the user.
 */
package cn.ralberel.app.data

class ApiFailure(val status: Int, message: String) : Exception(message)
