/*
 * Holds the numeric error code that the HttpException extension parses from an error response
 * body.
 */
package app.quanonex.church.api

import androidx.annotation.Keep

@Keep
data class DonkeyApiErrorBody(
    val code: Int,
)
