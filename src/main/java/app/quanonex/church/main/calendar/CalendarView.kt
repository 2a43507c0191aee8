/*
 * Declares the contract for a calendar screen: the view pulls group and event state through
 * DataSource and reports user actions through Delegate, so whoever assigns both properties
 * supplies the state and handles the actions. Each navigation method takes a completion callback
 * that receives an untyped result, and notifyEventsUpdated tells the view to read events again.
 */
package app.quanonex.church.main.calendar

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Event
import app.quanonex.church.model.EventsInformation
import app.quanonex.church.model.Group
import com.bumptech.glide.load.model.GlideUrl

interface CalendarView : DonkeyView {
    interface DataSource {

        fun eventsInformation(group: Group): EventsInformation
        fun isLoadingGroups(): Boolean
        fun canSeeGroups(): Boolean
        fun myChurchGroup(): Group?
        fun selectedGroup(): Group?
        fun groups(): List<Group>
        fun group(groupId: String): Group?
        fun canCreateEvents(group: Group): Boolean
        /**
         * Both the key and the returned URL may be null, so callers must handle an image with no
         * URL.
         */
        fun fileUrl(key: String?): GlideUrl?
    }

    interface Delegate {
        fun onRefreshEvents(group: Group)
        fun onLoadMoreEvents(group: Group)
        fun onGroupTitleOrImageClicked(group: Group)
        fun onEventSelected(event: Event)
        fun onGroupSelected(group: Group)
        fun onCreateEventButtonClicked()
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateToGroupDetailPage(completion: (Any?) -> Unit)
    fun navigateToEventDetailPage(completion: (Any?) -> Unit)
    fun navigateToCreateOrEditEventPage(completion: (Any?) -> Unit)
    fun notifyEventsUpdated()
}
