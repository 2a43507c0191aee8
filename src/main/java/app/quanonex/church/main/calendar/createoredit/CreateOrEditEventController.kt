/*
 * Runs a form for creating a new event or editing an existing one. It holds the title, dates,
 * all-day flag, description, location, attached PDFs and target group, and serves them to the view
 * as its DataSource. It also takes the user's actions as the view's Delegate. Each handler updates
 * the state and calls notifyDataChanged so the view re-reads the getters. On finish it compresses
 * local PDFs, checks their total size, then creates or updates the event through EventRepository
 * and reports the result to its own Delegate. Only the group and the event are written to the
 * saved-state bundle, as JSON.
 */
package app.quanonex.church.main.calendar.createoredit

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.common.extension.datetime.roundUpToNearestHour
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.CacheType
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.donkey.FileTooLargeException
import app.quanonex.church.donkey.FilesTooLargeException
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Media
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.UploadInfo
import app.quanonex.church.model.createNewEvent
import app.quanonex.church.repository.EventRepository
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.Dispatchers
import org.joda.time.DateTime

class CreateOrEditEventController(
    val view: CreateOrEditEventView,
    private val groupRepository: GroupRepository,
    private val eventRepository: EventRepository,
    private val fileRepository: FileRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view = view, sessionRepositorySubject = sessionRepository),
    CreateOrEditEventView.DataSource,
    CreateOrEditEventView.Delegate
{
    var delegate: Delegate? = null
    // Assigning a non-null event loads its fields into the form, using initialStart as the start
    // and turning null description or location into empty strings. The pdfs assignment at the end
    // triggers the view refresh. Assigning null clears only the field and leaves the form values
    // as they are.
    var event: Event? = null
        set(value) {
            field = value
            if (value == null) return

            title = value.title
            isAllDay = value.isAllDay
            startDateTime = value.initialStart
            endDateTime = value.end
            description = value.description ?: ""
            location = value.location ?: ""
            pdfs = value.pdfs
        }
    // Each assignment refreshes the view, including assignments from the group picker and from
    // state restore.
    var group: Group? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var title: String = ""
        private set
    private var isAllDay: Boolean = false
    // The default end is one hour after whatever start the rounding gives.
    private var startDateTime: DateTime = DateTime.now().roundUpToNearestHour()
    private var endDateTime: DateTime = startDateTime.plusHours(1)
    private var description: String = ""
    private var location: String = ""
    // Set while a create or update is running. It blocks a second submit and back navigation until
    // the work ends.
    private var isFinishing: Boolean = false
    // Holds LocalPdf entries that still have to be uploaded and RemotePdf entries already on the
    // event; the finish step treats the two kinds differently.
    internal var pdfs: List<Pdf> = emptyList()
        set(value) {
            field = value
            view.notifyDataChanged()
        }
    // Progress for the compress and upload steps. Every assignment, including each progress
    // callback, refreshes the view.
    internal var uploadInfo = UploadInfo()
        private set(value) {
            field = value
            view.notifyDataChanged()
        }

    init {
        view.dataSource = this
        view.delegate = this
    }

    // Runs on Dispatchers.IO. Without a group it opens the group picker and stops; otherwise it
    // claims the finishing flag and does the compress, size check, create or update, and cache
    // cleanup.
    private fun createOrEditEventIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // This check is repeated inside the synchronized block, so two quick taps cannot both
            // pass.
            if (isFinishing) return@launchWithSupervisorScope

            val group = this@CreateOrEditEventController.group

            if (group == null) {
                view.showSelectGroup()
                return@launchWithSupervisorScope
            }

            synchronized(this@CreateOrEditEventController) {
                if (isFinishing) return@launchWithSupervisorScope
                isFinishing = true
            }
            // Besides the flag, this resets uploadInfo and refreshes the view so the progress UI
            // starts from zero.
            setFinishing(true)
            try {
                uploadInfo = uploadInfo.copy(numberOfFilesToCompress = pdfs.filterIsInstance<LocalPdf>().size)

                var compressProgressPerMedia = emptyMap<Media, Int>()
                val localPdfs = pdfs.filterIsInstance<LocalPdf>()
                // Keeps the latest progress for each media. A media at 100 counts as compressed
                // and the in-progress value resets to 0. Example: A at 100 and B at 40 give
                // numberOfCompressedFiles 1 and compressProgress 40.
                val onCompressProgressUpdated = { media: Media, compressProgress: Int ->
                    compressProgressPerMedia = compressProgressPerMedia + (media to compressProgress)
                    val normalizedCompressProgress = if (compressProgress == 100) 0 else compressProgress
                    val compressedCount = compressProgressPerMedia.filterValues { it == 100 }.count()
                    uploadInfo = uploadInfo.copy(numberOfCompressedFiles = compressedCount, compressProgress = normalizedCompressProgress)
                }
                val onUploadProgressUpdated = { uploadProgress: Int ->
                    uploadInfo = uploadInfo.copy(uploadProgress = uploadProgress)
                }
                val files = view.localPdfsToFiles(CacheType.EVENT_MEDIA, localPdfs, onCompressProgressUpdated)

                // Counts both each file and its thumbnail. Above 50,000,000 bytes it throws the
                // plural exception when more than one local PDF was picked, else the singular one;
                // either goes to the catch below.
                val totalFileSize = files.sumOf { it.file.length() + it.thumbnailFile.length() }
                if (totalFileSize > 50_000_000L) {
                    if (localPdfs.size > 1) {
                        throw FilesTooLargeException()
                    } else {
                        throw FileTooLargeException()
                    }
                }

                val event = this@CreateOrEditEventController.event
                if (event != null) {
                    // Only RemotePdf entries stay on the edited event, so a remote PDF deleted in
                    // the form is dropped. Local PDFs travel separately as files.
                    val editedEvent = event.copy(
                        title = title,
                        initialStart = startDateTime,
                        end = endDateTime,
                        isAllDay = isAllDay,
                        description = description,
                        location = location,
                        pdfs = pdfs.filterIsInstance<RemotePdf>()
                    )
                    val updatedEvent = eventRepository.update(eventToUpdate = editedEvent, localPdfFiles = files, onUploadProgressUpdatedListener = onUploadProgressUpdated)
                    // The original event is passed along with the event the repository
                    // returns.
                    delegate?.onEventUpdated(this@CreateOrEditEventController, event, updatedEvent)
                } else {
                    // A new event gets no pdfs field here; its PDFs come only from the uploaded
                    // files.
                    val event = createNewEvent(
                        group = group,
                        title = title,
                        start = startDateTime,
                        end = endDateTime,
                        isAllDay = isAllDay,
                        description = description,
                        location = location
                    )
                    val updatedEvent = eventRepository.create(eventToCreate = event, localPdfFiles = files, onUploadProgressUpdatedListener = onUploadProgressUpdated)
                    delegate?.onEventCreated(this@CreateOrEditEventController, updatedEvent)
                }

                // The media cache is cleaned on both success and failure, but the screen only
                // closes on success.
                view.cleanMediaCache(CacheType.EVENT_MEDIA)
                view.navigateBack()
            } catch (e: Exception) {
                // Any failure, including the size exceptions, is passed to onErrorOccurred, and
                // the form stays filled so the user can retry.
                onErrorOccurred(DonkeyError(e))
                view.cleanMediaCache(CacheType.EVENT_MEDIA)
            }

            // Runs after both outcomes and re-enables finishing and back navigation.
            setFinishing(false)
        }
    }

    // Moving the end onto or before the start pulls the start back, moving the start onto or past the end pushes the end forward.
    private fun dateChanged(startDateTime: DateTime,
                            endDateTime: DateTime,
                            isAllDay: Boolean)
    {
        // Each side is corrected only if it differs from the stored value. Example: with
        // 10:00–11:00 stored, an end of 09:00 gives 08:00–09:00, and a start of 12:00 gives
        // 12:00–13:00. Toggling all-day passes both stored values, so neither correction runs.
        var correctedStartDateTime = startDateTime
        if (this.endDateTime != endDateTime) {
            if (endDateTime.isBefore(startDateTime) || endDateTime == startDateTime) {
                correctedStartDateTime = endDateTime.minusHours(1)
            }
        }

        var correctedEndDateTime = endDateTime
        if (this.startDateTime != startDateTime) {
            if (startDateTime.isAfter(endDateTime) || startDateTime == endDateTime) {
                correctedEndDateTime = startDateTime.plusHours(1)
            }
        }

        this.startDateTime = correctedStartDateTime
        this.endDateTime = correctedEndDateTime
        this.isAllDay = isAllDay

        view.notifyDataChanged()
    }

    private fun finishButtonClicked() {
        // The finish action does nothing while the title is blank, matching canFinish.
        if (!canFinish()) return
        createOrEditEventIfPossible()
    }

    // Keeps only groups that allow event creation. The current group, matched by _id, is returned
    // as a copy with isSelected set so the picker can mark it.
    private fun getGroupsWithPermissionToCreateEvents(): List<Group> {
        return groupRepository.groupsWithoutMyChurch
            .filter { it.canCreateEvents }
            .map {
                if (it._id == group?._id) it.copy(isSelected = true) else it
            }
    }

    private fun groupSelected(group: Group) {
        this.group = group
    }

    // Runs on the default scope of launchWithSupervisorScope and skips PDFs that already have a
    // bitmap. On success the list entry is replaced by a copy holding the thumbnail; on failure by
    // a copy holding the exception, and an error is shown.
    private fun loadPdfThumbnailIfNeeded(pdf: LocalPdf) {
        launchWithSupervisorScope {
            if (pdf.bitmap != null) {
                return@launchWithSupervisorScope
            }

            try {
                val thumbnail = view.loadThumbnail(pdf)
                pdfs = pdfs.replaceElement(old = pdf, new = pdf.copy(bitmap = thumbnail))
            } catch (e: Exception) {
                pdfs = pdfs.replaceElement(old = pdf, new = pdf.copy(exception = e))
                view.notifyErrorOccurred(ErrorMessageType.UNABLE_TO_OPEN_FILE)
            }
        }
    }

    private fun localPdfSelected(pdf: LocalPdf) {
        // Files over 10,000,000 bytes are rejected. The count limit is checked by equality, so
        // once the list holds SELECT_MULTIPLE_PDFS_LIMIT entries further picks are refused.
        if (pdf.size > 10_000_000L) {
            view.notifyErrorOccurred(ErrorMessageType.FILE_TOO_LARGE)
        } else if (pdfs.size == SELECT_MULTIPLE_PDFS_LIMIT) {
            view.notifyErrorOccurred(ErrorMessageType.SELECT_MULTIPLE_PDFS_LIMIT_EXCEEDED)
        } else {
            pdfs = pdfs + pdf
            loadPdfThumbnailIfNeeded(pdf)
        }
    }

    // While finishing, back does nothing. Otherwise an open group picker is closed first, before
    // the screen itself.
    private fun navigateBackIfPossible() {
        if (isFinishing) return

        if (view.isSelectGroupVisible()) {
            view.hideSelectGroup()
        } else {
            view.navigateBack()
        }
    }

    // Only local PDFs open the viewer; tapping a remote one does nothing here.
    private fun navigateToPdfPageIfPossible(pdf: Pdf) {
        if (pdf is LocalPdf) {
            view.navigateToShowPdfPage(pdf)
        }
    }

    private fun pdfDeleted(pdf: Pdf) {
        pdfs = pdfs - pdf
    }

    // Resets uploadInfo at both the start and the end of a finish run, so old progress never
    // carries over.
    private fun setFinishing(finishing: Boolean) {
        isFinishing = finishing
        uploadInfo = UploadInfo()
        view.notifyDataChanged()
    }

    // Shared by the three text callbacks. Each passes the stored values for the two fields that
    // did not change.
    private fun titleOrDescriptionOrLocationChanged(title: String,
                                                    description: String,
                                                    location: String)
    {
        this.title = title
        this.description = description
        this.location = location

        view.notifyDataChanged()
    }

    // The only check before finishing is a non-blank title. A missing group is handled later by
    // opening the picker.
    override fun canFinish(): Boolean = title.isNotBlank()

    override fun description(): String = description

    override fun endDateTime(): DateTime = endDateTime

    override fun fileUrl(key: String) = fileRepository.fileUrl(key)

    override fun group(): Group? = group

    override fun groups(): List<Group> = getGroupsWithPermissionToCreateEvents()

    override fun isAllDay(): Boolean = isAllDay

    // Editing mode is decided only by whether an event was set.
    override fun isEditing(): Boolean = event != null

    override fun isFinishing(): Boolean = isFinishing

    override fun location(): String = location

    override fun onBackButtonClicked() = navigateBackIfPossible()

    override fun onDeletePdfButtonClicked(pdf: Pdf) = pdfDeleted(pdf)

    override fun onDescriptionChanged(description: String) = titleOrDescriptionOrLocationChanged(title, description, location)

    override fun onEndDateChanged(endDateTime: DateTime) {
        dateChanged(startDateTime, endDateTime, isAllDay)
    }

    override fun onFinishButtonClicked() = finishButtonClicked()

    override fun onGroupSelected(group: Group) = groupSelected(group)

    override fun onIsAllDayChanged(isAllDay: Boolean) {
        dateChanged(startDateTime, endDateTime, isAllDay)
    }

    override fun onLocalPdfSelected(localPdf: LocalPdf) = localPdfSelected(localPdf)

    override fun onLocationChanged(location: String) = titleOrDescriptionOrLocationChanged(title, description, location)

    override fun onPdfButtonClicked(pdf: Pdf) = navigateToPdfPageIfPossible(pdf)

    override fun onSelectGroupButtonClicked() = view.showSelectGroup()

    override fun onSelectPdfButtonClicked() = view.navigateToSelectPdfPage()

    override fun onStartDateChanged(startDateTime: DateTime) {
        dateChanged(startDateTime, endDateTime, isAllDay)
    }

    override fun onTitleChanged(title: String) = titleOrDescriptionOrLocationChanged(title, description, location)

    // Restores the group, then the event, from JSON under the keys "group" and "event". A missing
    // key gives null, and a parse failure is printed and rethrown. Setting the event reloads the
    // form from the saved event, since this method saves no separate form values.
    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val groupBundle = savedState.bundle
        group = if (groupBundle.containsKey("group")) {
            groupBundle.getString("group", null)?.let { json ->
                try {
                    moshi.adapter(Group::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        } else {
            null
        }
        val eventBundle = savedState.bundle
        event = if (eventBundle.containsKey("event")) {
            eventBundle.getString("event", null)?.let { json ->
                try {
                    moshi.adapter(Event::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        } else {
            null
        }
    }

    // A null group or event removes its key, so restore cannot bring back a value that was since
    // cleared.
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val group = this.group
        val groupBundle = state.bundle
        if (group == null) {
            groupBundle.remove("group")
        } else {
            groupBundle.putString("group", moshi.adapter(Group::class.java).toJson(group))
        }
        val event = this.event
        val eventBundle = state.bundle
        if (event == null) {
            eventBundle.remove("event")
        } else {
            eventBundle.putString("event", moshi.adapter(Event::class.java).toJson(event))
        }
    }

    override fun pdfs(): List<Pdf> = pdfs

    override fun startDateTime(): DateTime = startDateTime

    override fun title(): String = title

    override fun uploadInfo() = uploadInfo

    companion object {
        /**
         * Upper bound on PDFs the user can pick through localPdfSelected.
         */
        const val SELECT_MULTIPLE_PDFS_LIMIT = 10
    }

    // Both methods default to doing nothing. They are called from the coroutine started on
    // Dispatchers.IO, after the repository call returns and before the cache is cleaned and the
    // screen closes.
    interface Delegate {
        fun onEventCreated(controller: CreateOrEditEventController, event: Event) {}
        fun onEventUpdated(controller: CreateOrEditEventController, oldEvent: Event, updatedEvent: Event) {}
    }
}
