/*
 * Helpers that build Event values: a new, unsaved event from user input, plus placeholder entries
 * for a loading row and for date section headers. The JvmName annotation sets the Java-facing
 * class name to EventKt.
 */
@file:JvmName("EventKt")

package app.quanonex.church.model

import app.quanonex.church.common.extension.datetime.now

import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * A total of 0 counts as a single-day event, and any positive total counts as spanning multiple
 * days.
 */
val Event.hasDurationOfMultipleDays: Boolean
    get() = totalNumberOfDaysFromInitialStart > 0

/**
 * The new event gets an empty _id and canEdit set to false. initialStart is the same as start.
 */
fun createNewEvent(
    group: Group,
    title: String,
    start: DateTime,
    end: DateTime,
    isAllDay: Boolean,
    description: String?,
    location: String?
): Event {
    return Event(
        _id = "",
        groupId = group._id,
        title = title,
        initialStart = start,
        start = start,
        end = end,
        isAllDay = isAllDay,
        description = description,
        location = location,
        pdfs = emptyList(),
        canEdit = false
    )
}

/**
 * This placeholder has _id "loading" and isLoadingIndicator set to true. Its start is midnight of
 * the day taken from now, and its end is now itself.
 */
fun createLoadingIndicatorEvent(): Event {
    return Event(
        _id = "loading",
        groupId = "",
        title = "",
        initialStart = now,
        start = now.withTime(0, 0, 0, 0),
        end = now,
        isAllDay = false,
        description = null,
        location = null,
        pdfs = emptyList(),
        canEdit = false,
        isLoadingIndicator = true
    )
}

/**
 * The _id is the date's string form, so each date gives a distinct id. sectionDate holds the date,
 * and the times are filled in from now, as in the loading placeholder.
 */
fun createSectionEvent(date: LocalDate): Event {
    return Event(
        _id = date.toString(),
        groupId = "",
        title = "",
        initialStart = now,
        start = now.withTime(0, 0, 0, 0),
        end = now,
        isAllDay = false,
        description = null,
        location = null,
        pdfs = emptyList(),
        canEdit = false,
        sectionDate = date
    )
}
