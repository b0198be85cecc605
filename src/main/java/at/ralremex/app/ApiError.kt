/*
 * An exception that carries a numeric status along with its message.
 */
package at.ralremex.app

class ApiError(val status: Int, message: String) : Exception(message)
