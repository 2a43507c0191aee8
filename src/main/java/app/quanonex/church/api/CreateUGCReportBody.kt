/*
 * A one-field body holding a reason; @Keep stops shrinkers renaming it.
 */
package app.quanonex.church.api

import androidx.annotation.Keep

@Keep
data class CreateUGCReportBody(
    val reason: String,
)
