package app.quanonex.church.common.extension.datetime

import android.content.Context
import android.text.format.DateFormat
import org.joda.time.LocalTime

/**
 * The time in the device's short style, following its 12/24-hour setting, e.g. "10:00".
 */
fun LocalTime.toShortStyleString(context: Context): String =
    DateFormat.getTimeFormat(context).format(toDateTimeToday().toDate())

/**
 * A range of times as "start – end", each in the device's short style, e.g. "10:00 – 11:30".
 */
fun ClosedRange<LocalTime>.localTimeRangeToShortStyleString(context: Context): String =
    "${start.toShortStyleString(context)} – ${endInclusive.toShortStyleString(context)}"
