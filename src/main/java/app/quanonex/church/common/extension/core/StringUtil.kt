package app.quanonex.church.common.extension.core

import androidx.core.util.PatternsCompat
import java.math.BigInteger
import java.text.DecimalFormat
import java.text.ParseException
import java.util.Locale
import java.util.regex.Pattern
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
 * The counterpart of isNullOrEmpty: false for null and empty text; whitespace counts as text.
 */
@OptIn(ExperimentalContracts::class)
fun CharSequence?.isNotNullOrEmpty(): Boolean {
    contract { returns(true) implies (this@isNotNullOrEmpty != null) }
    return !isNullOrEmpty()
}

/**
 * True when every character is a digit. Empty text is digits only, so callers check the length
 * themselves.
 */
fun CharSequence.isDigitsOnly(): Boolean = all { it.isDigit() }

/**
 * True when the whole text is an email address as Android's EMAIL_ADDRESS pattern sees it.
 */
fun String.isEmail(): Boolean = PatternsCompat.EMAIL_ADDRESS.matcher(this).matches()

/**
 * ISO 13616 check: a country code, two check digits and 11 to 30 letters or digits, whose
 * mod-97 value (letters as 10 to 35, the first four characters moved to the end) is 1. Letters
 * may be lowercase; spaces are not accepted.
 */
fun String.isValidIban(): Boolean {
    val iban = uppercase(Locale.ROOT)
    if (!iban.matches(Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"))) return false
    val digits = (iban.substring(4) + iban.substring(0, 4))
        .map { Character.getNumericValue(it) }
        .joinToString("")
    return BigInteger(digits).mod(BigInteger.valueOf(97)) == BigInteger.ONE
}

/**
 * The URL without its query: everything before the first "?".
 */
fun String.getUrlWithoutParameters(): String = substringBefore('?')

/**
 * True when the pattern matches the whole string.
 */
fun String.matches(pattern: Pattern): Boolean = pattern.matcher(this).matches()

/**
 * True when the regular expression matches the whole text.
 */
fun matches(text: String, regex: String): Boolean = Regex(regex).matches(text)

/**
 * The given group of the first match of the regular expression in the text (0 is the whole
 * match); null when nothing matches or the group took no part in the match.
 */
fun find(text: String, regex: String, group: Int = 0): String? =
    Regex(regex).find(text)?.groups?.get(group)?.value

/**
 * The given group of every match of the regular expression in the text, in order (0 is the
 * whole match); matches where the group took no part are skipped.
 */
fun findAll(text: String, regex: String, group: Int = 0): List<String> =
    Regex(regex).findAll(text).mapNotNull { it.groups[group]?.value }.toList()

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
