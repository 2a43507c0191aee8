/*
 * Filters amount text one edit at a time, keeping the last accepted string and returning it
 * whenever a new input is rejected. validate applies format rules and a 7500 ceiling, and
 * setCurrentAmount overwrites the kept string directly.
 */
package app.quanonex.church.model

import app.quanonex.church.common.extension.core.count
import app.quanonex.church.common.extension.core.toFloat
import app.quanonex.church.donkey.DonationAmountExceeded
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

class AmountInputValidator {
    val decimalSeparator: Char = DecimalFormatSymbols.getInstance().decimalSeparator
    val decimalFormat: DecimalFormat = DecimalFormat("#${decimalSeparator}##")

    var currentAmountInput = ""
        private set

    @Throws(DonationAmountExceeded::class)
    fun validate(amountInput: String): String {
        val startsWithZero = amountInput.startsWith("0")
        val secondDigit = amountInput.getOrNull(1)
        // Rejects inputs such as "00" or "007", while a single leading zero passes.
        val startsWithTwoZeros = startsWithZero && secondDigit != null && secondDigit == '0'
        val containsMoreThanOneDecimalSeparator = amountInput.count(decimalSeparator) > 1
        val moreThanTwoDigitsAfterSeparator =
            (amountInput.split(decimalSeparator.toString()).getOrNull(1)?.length ?: 0) > 2

        val parsedAmount = amountInput.toFloat(decimalFormat)
        val amountExceedsMaxAmount = parsedAmount > 7500f
        // Over the ceiling with at most two decimals, the caller gets an exception; with more
        // decimals the input is only rejected below.
        if (!moreThanTwoDigitsAfterSeparator && amountExceedsMaxAmount) {
            throw DonationAmountExceeded()
        }
        val inputIsOk = !startsWithTwoZeros
                && !containsMoreThanOneDecimalSeparator
                && !moreThanTwoDigitsAfterSeparator
                && !amountExceedsMaxAmount
        return when {
            inputIsOk -> {
                val currentlyContainsDecimalSeparator = currentAmountInput.contains(decimalSeparator)
                val amountInputHasNoDecimalSeparator = !amountInput.contains(decimalSeparator)
                // With '.' as separator, "05" becomes "0.5" and a lone "0" becomes "0."; once the
                // kept value has a separator, deleting back to "0" is left as typed.
                if (startsWithZero && !currentlyContainsDecimalSeparator && amountInputHasNoDecimalSeparator) {
                    val inputWithSeparatorAfterLeadingZero = secondDigit?.run { "0$decimalSeparator" + amountInput.substring(1) }
                    currentAmountInput = inputWithSeparatorAfterLeadingZero ?: "$amountInput${decimalSeparator}"
                    currentAmountInput
                } else {
                    currentAmountInput = amountInput
                    currentAmountInput
                }
            }
            else -> currentAmountInput
        }
    }

    fun setCurrentAmount(amountInput: String) {
        currentAmountInput = amountInput
    }

}
