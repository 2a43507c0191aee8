/*
 * Sets a date section header's title in one of three formats. A date outside the current year gets
 * the format with the year. Today gets the shorter format followed by the localized "today" text.
 * Any other date gets the plain section format. A null date compares as another year, so its title
 * becomes null.
 */
package app.quanonex.church.events

import android.view.View
import android.widget.TextView

import app.quanonex.church.R
import app.quanonex.church.common.extension.datetime.isToday
import app.quanonex.church.common.extension.datetime.now
import app.quanonex.church.common.extension.datetime.toEventSectionStyleString
import app.quanonex.church.common.extension.datetime.toEventSectionStyleStringWithYear
import app.quanonex.church.common.extension.datetime.toEventSectionStyleStringWithoutDay
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

import org.joda.time.LocalDate

class EventSectionViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    fun updateWith(date: LocalDate?) {
        val today = getString(R.string.today)
        val isOtherYear = date?.year != now.year
        val title = containerView.findViewById<TextView>(R.id.sectionTitle)

        title.text = when {
            isOtherYear -> date?.toEventSectionStyleStringWithYear()
            // This branch is reached only for dates in the current year, so the format without the
            // year is enough.
            date?.isToday == true -> date.toEventSectionStyleStringWithoutDay() + today
            else -> date?.toEventSectionStyleString()
        }
    }
}
