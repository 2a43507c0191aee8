package app.quanonex.church.common.extension.datetimepicker

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * Date value indicating that this is far in the past.
 */
val DISTANT_PAST: DateTime =
    DateTime.parse("0000-01-01T00:00:00")

/**
 * Date value representing the distant past for the SQL DateTime type.
 * This value is 1 january 1753, 12:00.
 */
val DISTANT_PAST_IN_SQL: DateTime =
    DateTime.parse("1753-01-01T12:00:00")

/**
 * Date value indicating that this is far in the future.
 */
val DISTANT_FUTURE: DateTime =
    DateTime.parse("9999-12-31T23:59:59")

fun DatePickerDialog.firstDayOfWeek(startOfWeek: Int): DatePickerDialog {
    this.setFirstDayOfWeek(startOfWeek)
    return this
}

fun TimePickerDialog.interval(hours: Int = 1, minutes: Int = 60, seconds: Int = 60): TimePickerDialog {
    val timesToAdd = mutableListOf<Timepoint>()
    // Each step must be positive or the loop throws. With the defaults only minute 0 and second 0
    // remain, giving the 24 whole hours; minutes = 15 gives 24 × 4 = 96 points.
    for (hour in 0..23 step hours)
        for (minute in 0..59 step minutes)
            for(second in 0..59 step seconds)
                timesToAdd.add(Timepoint(hour, minute, second))

    this.setSelectableTimes(timesToAdd.toTypedArray())
    // The seconds column only shows when the step leaves more than one second value; 60 or more
    // leaves just second 0.
    this.enableSeconds(seconds in 1..59)

    return this
}

fun DatePickerDialog.onDateSet(callback: (LocalDate) -> Unit): DatePickerDialog {
    this.setOnDateSetListener { datePicker, y, m, d -> dispatchDateSet(callback, datePicker, y, m, d) }
    return this
}

private fun dispatchDateSet(
    callback: (LocalDate) -> Unit,
    datePicker: DatePickerDialog,
    y: Int,
    m: Int,
    d: Int) {

    // Materialdatetime uses the 0-based month system (0 - 11) instead of joda (1-12)
    callback.invoke(LocalDate(y, m + 1, d))
}

fun TimePickerDialog.onTimeSet(callback: (LocalTime) -> Unit): TimePickerDialog {
    this.setOnTimeSetListener { timePicker, hour, minute, second -> dispatchTimeSet(callback, timePicker, hour, minute, second) }
    return this
}

private fun dispatchTimeSet(
    callback: (LocalTime) -> Unit,
    timePicker: TimePickerDialog,
    hour: Int,
    minute: Int,
    second: Int) {
    // The picked second is passed on together with the hour and minute.
    callback.invoke(LocalTime(hour, minute, second))
}

fun DatePickerDialog.positiveButtonTitle(resourceId: Int): DatePickerDialog {
    this.setOkText(null)
    this.setOkText(resourceId)

    return this
}

/**
 * Set min and max date for the DateTimePickerDialog (inclusive). You can only set dates between min
 * and max for selection. Dates outside that range will be disabled.
 *
 * @param min The minimum selectable date. DISTANT_PAST is used when null.
 * @param max The maximum selectable date. DISTANT_FUTURE is used when null.
 */
fun DatePickerDialog.range(
    min: LocalDate? = null,
    max: LocalDate? = null): DatePickerDialog {

    // Null falls back to the distant bound, so calling this again with null clears an earlier
    // limit.
    this.minDate = when (min) {
        null -> DISTANT_PAST.toGregorianCalendar()
        else -> min.toDateTimeAtStartOfDay().toGregorianCalendar()
    }

    this.maxDate = when (max) {
        null -> DISTANT_FUTURE.toGregorianCalendar()
        else -> max.toDateTimeAtStartOfDay().toGregorianCalendar()
    }

    return this
}

fun TimePickerDialog.range(range: ClosedRange<LocalTime>) : TimePickerDialog {
    return this.range(
        range.start, range.endInclusive)
}

fun TimePickerDialog.range(
    min: LocalTime,
    max: LocalTime): TimePickerDialog {
    // Min is set before max, so a new min after the current max throws even when the new max would
    // allow it.
    this.setMinTime(min)
    this.setMaxTime(max)
    return this
}

fun TimePickerDialog.title(title: String): TimePickerDialog {
    this.setTitle(title)
    return this
}

fun TimePickerDialog.setMinTime(min: LocalTime?): TimePickerDialog {
    // Null means no lower limit. Together with the 23:59:59 default below, the whole day is
    // selectable.
    val resolved = min?.toTimePoint() ?: LocalTime(0, 0, 0).toTimePoint()
    // Throws when the minimum time is after the current maximum time
    this.setMinTime(resolved)
    return this
}

fun TimePickerDialog.setMaxTime(max: LocalTime?): TimePickerDialog {
    val resolved = max?.toTimePoint() ?: LocalTime(23, 59, 59).toTimePoint()
    // Throws when the maximum time is before the current minimum time
    this.setMaxTime(resolved)
    return this
}

fun LocalTime.toTimePoint(): Timepoint {
    // Milliseconds are dropped.
    return Timepoint(this.hourOfDay, this.minuteOfHour, this.secondOfMinute)
}

fun DatePickerDialog.vibrateOnChange(enable: Boolean): DatePickerDialog {
    this.vibrate(enable)
    return this
}

fun DatePickerDialog.title(title: String): DatePickerDialog {
    this.setTitle(title)
    return this
}

fun DatePickerDialog.range(range: ClosedRange<LocalDate>): DatePickerDialog {
    return this.range(
        range.start,
        range.endInclusive)
}

fun TimePickerDialog.vibrateOnChange(enable: Boolean): TimePickerDialog {
    this.vibrate(enable)
    return this
}
