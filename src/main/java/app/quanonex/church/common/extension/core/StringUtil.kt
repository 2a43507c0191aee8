package app.quanonex.church.common.extension.core

import java.text.DecimalFormat
import java.text.ParseException
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * The counterpart of isNullOrBlank: false for null, empty and whitespace-only text.
 */
@OptIn(ExperimentalContracts::class)
fun CharSequence?.isNotNullOrBlank(): Boolean {
    contract { returns(true) implies (this@isNotNullOrBlank != null) }
    return !isNullOrBlank()
}

/**
 * Number of times the character occurs.
 */
fun String.count(character: Char): Int = count { it == character }

/**
 * Parses with the given format, so its decimal separator applies. Text the format cannot parse,
 * such as an empty field, gives 0.
 */
fun String.toFloat(decimalFormat: DecimalFormat): Float = try {
    decimalFormat.parse(this)?.toFloat() ?: 0f
} catch (exception: ParseException) {
    0f
}

/**
 * The argument is a regular expression: true when it matches anywhere in the string.
 */
fun String.contains(regex: String): Boolean = Regex(regex).containsMatchIn(this)
