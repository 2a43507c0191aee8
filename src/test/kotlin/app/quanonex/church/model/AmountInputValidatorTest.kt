/*
 * Unit tests of AmountInputValidator, whose validate takes the whole text typed so far and returns
 * the text to show. A refused input returns the last accepted text, and an amount over 7500 throws
 * DonationAmountExceeded. Validators are built only after the default locale is set, so the
 * decimal separator follows that locale. The @After restores the JVM's default locale for the
 * tests that follow.
 */
package app.quanonex.church.model

import app.quanonex.church.donkey.DonationAmountExceeded
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class AmountInputValidatorTest {
    /**
     * Captured when the test instance is created, before any test changes the locale.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun validatorFor(locale: Locale): AmountInputValidator {
        Locale.setDefault(locale)
        return AmountInputValidator()
    }

    @Test
    fun acceptsAmountsWithUpToTwoDecimals() {
        val validator = validatorFor(Locale.US)
        assertEquals("12", validator.validate("12"))
        assertEquals("12.5", validator.validate("12.5"))
        assertEquals("12.50", validator.validate("12.50"))
    }

    @Test
    fun keepsThePreviousInputWhenTheNewOneIsRefused() {
        val validator = validatorFor(Locale.US)
        validator.validate("12.50")
        // Three decimals and a second separator are both refused, so each call returns the last
        // accepted "12.50".
        assertEquals("12.50", validator.validate("12.505"))
        assertEquals("12.50", validator.validate("12.5.0"))
        validator.validate("0.")
        // "00." is refused, so the earlier "0." stays.
        assertEquals("0.", validator.validate("00."))
    }

    @Test
    fun insertsTheSeparatorAfterALeadingZero() {
        val validator = validatorFor(Locale.US)
        assertEquals("0.", validator.validate("0"))
        // Fresh validators are used here so that the "0." accepted just before cannot decide these
        // results.
        assertEquals("0.5", validatorFor(Locale.US).validate("05"))
        assertEquals("0.55", validatorFor(Locale.US).validate("055"))
    }

    @Test
    fun usesTheSeparatorOfTheLocale() {
        val validator = validatorFor(Locale("nl", "NL"))
        assertEquals("0,", validator.validate("0"))
        assertEquals("0,75", validator.validate("0,75"))
    }

    @Test(expected = DonationAmountExceeded::class)
    fun refusesAmountsAboveTheMaximum() {
        val validator = validatorFor(Locale.US)
        // 7500 is still accepted, while one cent more throws.
        assertEquals("7500", validator.validate("7500"))
        validator.validate("7500.01")
    }
}
