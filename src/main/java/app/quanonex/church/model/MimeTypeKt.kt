/*
 * Maps a string to the MimeType with that exact value, else null.
 */
package app.quanonex.church.model

fun String.toMimeType() = MimeType.values().firstOrNull { it.value == this }
