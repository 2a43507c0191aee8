/*
 * Immutable record of a calendar event that belongs to a group. Placeholder entries for list
 * display also use this type; they are marked by isLoadingIndicator or by a non-null sectionDate.
 */
package app.quanonex.church.model

import org.joda.time.DateTime
import org.joda.time.LocalDate

data class Event(
    val _id: String,
    val groupId: String,
    val title: String,
    val initialStart: DateTime,
    val start: DateTime,
    val end: DateTime,
    val isAllDay: Boolean = false,
    val description: String? = null,
    val location: String? = null,
    val pdfs: List<RemotePdf> = emptyList(),
    val canEdit: Boolean = false,
    val numberOfDaysFromInitialStart: Int = 0,
    val totalNumberOfDaysFromInitialStart: Int = 0, // Used to determine if event has single or multiple days
    val isLoadingIndicator: Boolean = false,
    val sectionDate: LocalDate? = null
)
