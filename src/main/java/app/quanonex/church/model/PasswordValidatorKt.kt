/*
 * Turns a password validation result into a localized message; NONE has no message, so the result
 * type is nullable.
 */
package app.quanonex.church.model

import android.content.Context

import app.quanonex.church.R

fun PasswordValidationError.toString(context: Context) = when (this) {
    PasswordValidationError.MUST_CONTAIN_AT_LEAST_SIX_CHARACTERS ->
        context.getString(R.string.message_invalid_password_length)
    PasswordValidationError.MUST_CONTAIN_CHARACTERS ->
        context.getString(R.string.message_password_must_contain_characters)
    PasswordValidationError.MUST_CONTAIN_DIGITS ->
        context.getString(R.string.message_password_must_contain_digits)
    PasswordValidationError.WHITE_SPACE_NOT_ALLOWED ->
        context.getString(R.string.message_white_space_not_allowed)
    // Null here means the password passed every rule, so there is nothing to show.
    PasswordValidationError.NONE -> null
}
