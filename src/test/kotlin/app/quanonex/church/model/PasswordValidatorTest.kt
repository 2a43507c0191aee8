/*
 * Checks which PasswordValidationError PasswordValidator returns for valid and invalid passwords.
 */
package app.quanonex.church.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PasswordValidatorTest {
    private val validator = PasswordValidator()

    @Test
    fun acceptsSixOrMoreLettersAndDigitsWithoutSpaces() {
        assertEquals(PasswordValidationError.NONE, validator.validate("abc123"))
    }

    @Test
    fun reportsOnlyTheFirstFailingRuleInOrder() {
        // Each input passes the rules checked before its expected error: "a1 " has a letter, a
        // digit and a space, yet only three characters, so length is checked first.
        assertEquals(PasswordValidationError.MUST_CONTAIN_AT_LEAST_SIX_CHARACTERS, validator.validate("a1 "))
        assertEquals(PasswordValidationError.MUST_CONTAIN_CHARACTERS, validator.validate("123 456"))
        assertEquals(PasswordValidationError.MUST_CONTAIN_DIGITS, validator.validate("abc def"))
        assertEquals(PasswordValidationError.WHITE_SPACE_NOT_ALLOWED, validator.validate("abc 123"))
    }
}
