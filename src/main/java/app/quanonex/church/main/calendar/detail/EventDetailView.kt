/*
 * Defines the contract for a screen showing one event, with its group and PDF attachments. The
 * event and group may be absent. User actions go to Delegate, and the presenter can ask the user
 * to confirm deletion and push PDF download progress and completion back to the view.
 */
package app.quanonex.church.main.calendar.detail

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.model.RemotePdf
import com.bumptech.glide.load.model.GlideUrl

interface EventDetailView : DonkeyView {
    interface DataSource {
        fun event(): Event?
        fun group(): Group?
        fun isLoading(): Boolean
        fun isDeletingEvent(): Boolean
        fun fileUrl(key: String): GlideUrl?
    }

    interface Delegate {
        fun onEditEventButtonClicked()
        fun onDeleteEventButtonClicked()
        fun onPdfSelected(pdf: RemotePdf)
        fun onRefresh()
        fun onBackButtonClicked()
        fun onGroupNameClicked()
    }

    var dataSource: DataSource
    var delegate: Delegate

    /**
     * This suspends, so it must be called from a coroutine, and it returns the user's choice as a
     * Boolean.
     */
    suspend fun confirmDeleteEvent(): Boolean

    fun navigateBack()
    fun navigateToCreateOrEditEventPage(completion: (Any?) -> Unit)

    fun notifyDownloadPdfProgressUpdated(pdf: RemotePdf)
    fun notifyDownloadPdfCompleted(pdf: RemotePdf)
}
