package app.quanonex.church.model

/**
 * The first rule a password breaks, or NONE when it passes.
 */
enum class PasswordValidationError {
    MUST_CONTAIN_AT_LEAST_SIX_CHARACTERS,
    MUST_CONTAIN_CHARACTERS,
    MUST_CONTAIN_DIGITS,
    WHITE_SPACE_NOT_ALLOWED,
    NONE
}
