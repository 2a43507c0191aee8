package app.quanonex.church.common.extension.datetime

import android.content.Context
import android.text.format.DateFormat
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

/**
 * True when the date is the current day in the default time zone.
 */
val LocalDate.isToday: Boolean
    get() = this == LocalDate.now()

/**
 * The last millisecond of the day (23:59:59.999) in the default time zone.
 */
fun LocalDate.toDateTimeAtEndOfDay(): DateTime = toDateTimeAtStartOfDay().millisOfDay().withMaximumValue()

/**
 * The date in the device's long style, e.g. "May 1, 2024".
 */
fun LocalDate.toLongStyleString(context: Context): String = DateFormat.getLongDateFormat(context).format(toDate())

/**
 * The date in the device's medium style, e.g. "May 1, 2024" or "1 May 2024".
 */
fun LocalDate.toMediumStyleString(context: Context): String = DateFormat.getMediumDateFormat(context).format(toDate())

/**
 * The date in the full style of the device's locale, with the day of the week, e.g.
 * "Wednesday, May 1, 2024".
 */
fun LocalDate.toFullStyleString(context: Context): String =
    DateTimeFormat.fullDate().withLocale(context.resources.configuration.locales[0]).print(this)

/**
 * Day of the week, day, month and year, e.g. "Wed 1 May 2024", as the event pages show a date.
 */
fun LocalDate.toEventDetailStyleString(): String = DateTimeFormat.forPattern("EEE d MMM yyyy").print(this)

/**
 * A section title of the event list: day of the week, day and month, e.g. "Wednesday 1 May".
 */
fun LocalDate.toEventSectionStyleString(): String = DateTimeFormat.forPattern("EEEE d MMMM").print(this)

/**
 * A section title of the event list with the year, e.g. "Wednesday 1 May 2025".
 */
fun LocalDate.toEventSectionStyleStringWithYear(): String = DateTimeFormat.forPattern("EEEE d MMMM yyyy").print(this)

/**
 * A section title of the event list without the day of the week, e.g. "1 May".
 */
fun LocalDate.toEventSectionStyleStringWithoutDay(): String = DateTimeFormat.forPattern("d MMMM").print(this)

/**
 * The date of a direct debit, e.g. "1 May 2024".
 */
fun LocalDate.toGivingDirectDebitDateStyleString(): String = DateTimeFormat.forPattern("d MMMM yyyy").print(this)
