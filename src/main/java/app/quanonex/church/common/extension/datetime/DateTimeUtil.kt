package app.quanonex.church.common.extension.datetime

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat

/**
 * The current instant in the default time zone, read anew on every access.
 */
val now: DateTime
    get() = DateTime.now()

/**
 * True when the instant falls on the current day, in the time zone of this date-time.
 */
val DateTime.isToday: Boolean
    get() = toLocalDate() == LocalDate.now(zone)

/**
 * True when the instant falls on the day before the current one, in the time zone of this
 * date-time.
 */
val DateTime.isYesterday: Boolean
    get() = toLocalDate() == LocalDate.now(zone).minusDays(1)

/**
 * The last millisecond of this date-time's day (23:59:59.999), in the same time zone.
 */
fun DateTime.getEndOfDay(): DateTime = millisOfDay().withMaximumValue()

/**
 * The next whole hour; a date-time already on a whole hour stays as it is.
 */
fun DateTime.roundUpToNearestHour(): DateTime {
    val hour = hourOfDay().roundFloorCopy()
    return if (hour == this) this else hour.plusHours(1)
}

/**
 * Date and time in the device's short styles, e.g. "5/1/24 10:00" (the time follows the
 * device's 12/24-hour setting).
 */
fun DateTime.toShortStyleString(context: Context): String {
    val date = toLocalDateTime().toDate()
    return "${DateFormat.getDateFormat(context).format(date)} ${DateFormat.getTimeFormat(context).format(date)}"
}

/**
 * How long ago the date-time was, e.g. "5 min. ago" or "Yesterday"; from a week back on, the
 * date in the device's medium style.
 */
fun DateTime.toCreatedAtString(context: Context): String =
    if (isAfter(now.minusWeeks(1))) {
        DateUtils.getRelativeTimeSpanString(
            millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()
    } else {
        toLocalDate().toMediumStyleString(context)
    }

/**
 * ISO-8601 with milliseconds and offset, e.g. 2024-05-01T10:00:00.000+02:00.
 */
fun DateTime.getIsoString(): String = ISODateTimeFormat.dateTime().print(this)

/**
 * ISO-8601 date, e.g. 2024-05-01.
 */
fun LocalDate.getIsoString(): String = ISODateTimeFormat.date().print(this)

/**
 * Parses ISO-8601 and keeps the offset the text carries; text that is not ISO-8601 gives null.
 */
fun String.toDateTime(): DateTime? = try {
    DateTime.parse(this)
} catch (exception: IllegalArgumentException) {
    null
}

/**
 * Parses an ISO-8601 date such as 2024-05-01; anything else gives null.
 */
fun String.toLocalDate(): LocalDate? = try {
    LocalDate.parse(this)
} catch (exception: IllegalArgumentException) {
    null
}
