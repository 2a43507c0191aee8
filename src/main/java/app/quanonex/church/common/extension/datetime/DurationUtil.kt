package app.quanonex.church.common.extension.datetime

import org.joda.time.Duration
import java.util.Locale

/**
 * The length as a clock reads it: "m:ss", or "h:mm:ss" from an hour on, e.g. "3:07".
 */
fun Duration.formatPeriod(): String {
    val totalSeconds = standardSeconds
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
}
