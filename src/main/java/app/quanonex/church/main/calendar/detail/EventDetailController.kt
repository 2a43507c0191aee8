/*
 * Runs the event detail screen: it supplies the event, group, file URLs and busy flags to the view
 * as its data source, and turns the view's button, refresh and PDF actions into repository calls
 * and navigation. Delete and refresh run in coroutines from launchWithSupervisorScope on
 * Dispatchers.IO, and each wraps its work in a busy flag plus notifyDataChanged so the view
 * re-reads state through the data source methods. Edits made on the create/edit page come back
 * through CreateOrEditEventController.Delegate, and both that path and a refresh pass the old and
 * new event on to this controller's own delegate. With event still null, delete and refresh return
 * at once, so event must be set directly or restored from saved state first.
 */
package app.quanonex.church.main.calendar.detail

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventController
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.isDownloading
import app.quanonex.church.repository.EventRepository
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventDetailController(
    private val view: EventDetailView,
    private val groupRepository: GroupRepository,
    private val eventRepository: EventRepository,
    private val fileRepository: FileRepository,
    private val deepLinkRepository: DeepLinkRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    EventDetailView.DataSource,
    EventDetailView.Delegate,
    CreateOrEditEventController.Delegate {

    // Delegate

    interface Delegate {

        /**
         * The empty default body lets an implementer leave this callback out.
         */
        fun onEventUpdated(controller: EventDetailController,
                           oldEvent: Event,
                           updatedEvent: Event) {}
    }

    // Accessors

    var delegate: Delegate? = null

    // Properties

    var group: Group? = null
    var event: Event? = null

    /**
     * Only setDeletingEvent changes this flag, so every change also notifies the view, which reads
     * it through isDeletingEvent.
     */
    private var deletingEvent = false
    private var loading = false

    // Initializers

    init {
        // Wiring happens at construction, so the view can query and call back as soon as the
        // controller exists.
        view.dataSource = this
        view.delegate = this
    }

    // Private functions

    private fun deleteEventIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The event is copied to a local once, so the delete targets the event shown at the
            // start even if the property changes later.
            val event = event ?: return@launchWithSupervisorScope
            // If the user declines, the flag is never set and nothing is deleted.
            if (!view.confirmDeleteEvent()) return@launchWithSupervisorScope

            setDeletingEvent(true)

            try {
                eventRepository.deleteEvent(event)
                view.navigateBack()
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            // Only Exception is caught and handled, so the flag is cleared after both success and
            // error.
            setDeletingEvent(false)
        }
    }

    /**
     * Builds a listener bound to one pdf: a progress call whose key differs from pdf.key is
     * ignored, so only this file's progress updates it.
     */
    private fun downloadPdfProgressListener(pdf: RemotePdf) = fun(
        key: String,
        progress: Int
    ) {
        if (key != pdf.key) return
        pdf.downloadProgress = progress
        view.notifyDownloadPdfProgressUpdated(pdf)
    }

    private fun downloadOrOpenPdf(pdf: RemotePdf) {
        launchWithSupervisorScope {
            // Lookup order is the uri kept in memory from an earlier download, then a local copy
            // found by the view, then a download that needs storage permission.
            pdf.uri?.let { return@launchWithSupervisorScope view.openPdf(it) }

            val localPdfUri = view.pdfUri(pdf)

            if (localPdfUri != null) {
                view.openPdf(localPdfUri)
                return@launchWithSupervisorScope
            }

            val permission = AndroidPermission.WRITE_EXTERNAL_STORAGE

            // If permission is refused, an information message is shown and nothing is downloaded.
            if (!view.askPermission(permission)) {
                view.notifyInformationMessage(InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED)
                return@launchWithSupervisorScope
            }

            downloadPdf(pdf)
        }
    }

    private suspend fun downloadPdf(pdf: RemotePdf) = withContext(Dispatchers.IO) {
        // While pdf.isDownloading is true, another selection starts no second download.
        if (pdf.isDownloading) return@withContext

        try {
            val response = fileRepository.downloadFile(
                pdf.key,
                downloadPdfProgressListener(pdf)
            )

            val uri = view.saveFile(
                response.byteStream(),
                pdf.key
            )

            // Keeping the uri on the pdf lets the next selection open it directly from memory; if
            // saveFile gives null, completion is still reported but nothing is opened.
            pdf.uri = uri
            view.notifyDownloadPdfCompleted(pdf)
            uri?.let { view.openPdf(it) }
        } catch (error: Exception) {
            onErrorOccurred(DonkeyError(error))
        }
    }

    private fun loadEvent() {
        launchWithSupervisorScope(Dispatchers.IO) {
            val currentEvent = event ?: return@launchWithSupervisorScope

            setLoading(true)

            try {
                // The event is fetched again by its id, and the delegate receives both the
                // previous and the fetched event.
                val updatedEvent = eventRepository.getEvent(currentEvent._id)
                event = updatedEvent
                delegate?.onEventUpdated(this@EventDetailController, currentEvent, updatedEvent)
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
            }

            setLoading(false)
        }
    }

    private fun navigateToEditEventPage() {
        // The configure block sets this controller as delegate, so saved edits come back through
        // onEventUpdated.
        view.navigateToCreateOrEditEventPage { controller ->
            controller as CreateOrEditEventController
            controller.delegate = this
            controller.group = group
            controller.event = event
        }
    }

    private fun navigateToMainPage(group: Group?) {
        // Tapping the group name does nothing when no group is set.
        if (group == null) return
        // The group id is stored in the repository before navigating to the calendar tab of the
        // main page.
        groupRepository.selectedCalendarGroupId = group._id

        view.navigateToMainPage(
            MainParameters(activeTab = MainView.Tab.CALENDAR),
            TransactionType.MODAL_POP,
            IntentFlagType.CLEAR_TOP
        )
    }

    private fun setDeletingEvent(deletingEvent: Boolean) {
        this.deletingEvent = deletingEvent
        view.notifyDataChanged()
    }

    private fun setLoading(loading: Boolean) {
        this.loading = loading
        view.notifyDataChanged()
    }

    // View DataSource

    override fun event() = event
    override fun fileUrl(key: String) = fileRepository.fileUrl(key)
    override fun group() = group
    override fun isDeletingEvent() = deletingEvent
    override fun isLoading() = loading

    // View Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onDeleteEventButtonClicked() {
        deleteEventIfPossible()
    }

    override fun onEditEventButtonClicked() {
        navigateToEditEventPage()
    }

    override fun onGroupNameClicked() {
        navigateToMainPage(group)
    }

    override fun onPdfSelected(remotePdf: RemotePdf) {
        downloadOrOpenPdf(remotePdf)
    }

    override fun onRefresh() {
        loadEvent()
    }

    // CreateOrEditEventController Delegate

    override fun onEventUpdated(
        controller: CreateOrEditEventController,
        oldEvent: Event,
        updatedEvent: Event
    ) {
        // The event is replaced first so that the view's refresh and the forwarded delegate call
        // both see the edited version.
        event = updatedEvent
        view.notifyDataChanged()
        delegate?.onEventUpdated(this, oldEvent, updatedEvent)
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        // These keys must match those written in onViewSave.
        group = savedState.get("group")
        event = savedState.get("event")
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        // The values go under the same keys that onViewRestore reads back.
        group.let { state.put("group", it) }
        event.let { state.put("event", it) }
    }
}
