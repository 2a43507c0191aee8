/*
 * Sealed PDF base under Media; name is open for subclasses to override.
 */
package app.quanonex.church.model

sealed class Pdf(open val name: String) : Media()
