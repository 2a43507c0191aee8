package app.quanonex.church.api.session

import androidx.annotation.Keep

/**
 * language is a language tag such as "nl-NL".
 */
@Keep
data class SignUpBody(
    val emailAddress: String,
    val password: String,
    val applicationId: String,
    val language: String
)
