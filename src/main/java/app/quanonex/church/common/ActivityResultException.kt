/*
 * Exception that carries the result code of a non-OK Activity result.
 */
package app.quanonex.church.common

class ActivityResultException(
    val resultCode: Int,
    message: String = "The Activity result did not return with an OK status"
) : Exception(message)
