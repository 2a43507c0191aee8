/*
 * Sealed base of media types such as Pdf, enabling exhaustive when checks.
 */
package app.quanonex.church.model

sealed class Media
