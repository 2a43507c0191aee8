/*
 * Checks a password against ordered rules and returns the first one it breaks, or NONE.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.core.contains

class PasswordValidator {

    fun validate(password: String) : PasswordValidationError {
        // Order matters: "ab1" fails the length check first, whatever else it lacks.
        return if (password.length < 6) PasswordValidationError.MUST_CONTAIN_AT_LEAST_SIX_CHARACTERS
        else if (!password.contains("[A-Za-z]")) PasswordValidationError.MUST_CONTAIN_CHARACTERS
        else if (!password.contains("\\d")) PasswordValidationError.MUST_CONTAIN_DIGITS
        else if (password.contains("\\s")) PasswordValidationError.WHITE_SPACE_NOT_ALLOWED
        else PasswordValidationError.NONE
    }
}
