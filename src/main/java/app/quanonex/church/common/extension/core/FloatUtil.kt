package app.quanonex.church.common.extension.core

import java.text.NumberFormat
import java.util.Currency

/**
 * An amount in euros, written the way the default locale writes currency.
 */
fun Float.formatAsCurrency(): String =
    NumberFormat.getCurrencyInstance().apply { currency = Currency.getInstance("EUR") }.format(this)

/**
 * The number with exactly this many fraction digits, in the default locale (so with its decimal
 * separator); thousands are grouped unless useGrouping is false.
 */
fun Float.formatWithDigits(digits: Int, useGrouping: Boolean = true): String =
    NumberFormat.getNumberInstance().apply {
        minimumFractionDigits = digits
        maximumFractionDigits = digits
        isGroupingUsed = useGrouping
    }.format(this)
