package app.quanonex.church.common.extension.datetime

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat

/**
 * The current instant in the default time zone, read anew on every access.
 */
val now: DateTime
    get() = DateTime.now()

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
