package app.quanonex.church.main.calendar.detail


import android.annotation.SuppressLint
import android.content.Intent
import android.provider.CalendarContract
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.doOnLayout
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.copyToClipboardAndShowToast
import app.quanonex.church.common.extension.android.chooseActivityIfPossible
import app.quanonex.church.common.extension.android.ShowMapsIntent
import app.quanonex.church.common.extension.android.setSpan
import app.quanonex.church.common.extension.android.layoutWidth
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.datetime.toShortStyleString
import app.quanonex.church.common.extension.datetime.toFullStyleString
import app.quanonex.church.common.extension.datetime.toEventDetailStyleString
import app.quanonex.church.common.extension.markwon.initialiseMarkwon
import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.media.PdfRowViewHolder
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventViewImpl
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.model.RemotePdf

import com.google.android.material.textview.MaterialTextView

import io.noties.markwon.Markwon

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max

class EventDetailViewImpl : DonkeyBaseActivity(R.layout.view_event_detail), EventDetailView, EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    override lateinit var dataSource: EventDetailView.DataSource

    override lateinit var delegate: EventDetailView.Delegate

    // region Private Properties

    private var deleteMenuItem: MenuItem? = null

    private var editMenuItem: MenuItem? = null

    /**
     * Each read goes back to dataSource, so values always reflect the latest state. Reading before
     * dataSource is assigned throws, because it is lateinit.
     */
    private val event: Event?
        get() = dataSource.event()

    private val group: Group?
        get() = dataSource.group()

    private val description: String?
        get() = event?.description

    /**
     * Lazy, so the text view is looked up on first use rather than at construction, before any
     * layout has been inflated.
     */
    private val markwon: Markwon by lazy { initialiseMarkwon(this, findViewById<BetterTextView>(R.id.eventDetailDescriptionTextView)) }

    private val location: String?
        get() = event?.location

    private val pdfs: List<RemotePdf>
        get() = event?.pdfs.orEmpty()

    private val canEdit get() = event?.canEdit ?: false

    private val isDeletingEvent: Boolean
        get() = dataSource.isDeletingEvent()

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    // endregion

    // region UI

    override fun updateUI(animated: Boolean) {
        // Retrieve event.
        val event = event ?: return

        // Start animating the UI change if requested.
        if (animated) beginDelayedTransition(ParallelAutoTransition())

        // Show or hide edit and delete buttons based on user rights.
        editMenuItem?.isVisible = canEdit
        // Before onCreateOptionsMenu has run both items are null and these assignments are
        // skipped.
        deleteMenuItem?.isVisible = canEdit

        // Only stop the refreshing state of SwipeRefreshLayout, never start it here.
        if (findViewById<SwipeRefreshLayout>(R.id.eventDetailSwipeRefreshLayout).isRefreshing) {
            // Inside this check the spinner can only be turned off: once a pull-to-refresh is
            // running it stays on while isLoading is true, and a load started elsewhere never
            // shows it.
            findViewById<SwipeRefreshLayout>(R.id.eventDetailSwipeRefreshLayout).isRefreshing = isLoading
        }

        // Update view.
        findViewById<MaterialTextView>(R.id.eventDetailTitleTextView).text = event.title
        findViewById<MaterialTextView>(R.id.eventDetailGroupNameTextView).text = group?.name
        updateDateTime()
        // Hidden for a null or blank location, which also removes the click and long-click
        // targets.
        findViewById<ConstraintLayout>(R.id.eventDetailLocationContainer).isVisible = location.isNotNullOrBlank()
        findViewById<MaterialTextView>(R.id.eventDetailLocationTextView).text = location
        // The container is hidden when the description is null or blank, but the text is still
        // assigned.
        findViewById<ConstraintLayout>(R.id.eventDetailDescriptionContainer).isVisible = description.isNotNullOrBlank()
        findViewById<BetterTextView>(R.id.eventDetailDescriptionTextView).setText(description, isMarkdownSupported = true)
        // Rebinds every pdf row because the event's pdf list may have changed.
        findViewById<EasyRecyclerView>(R.id.eventDetailPdfRecyclerView).notifyDataSetChanged()

        // Show blocking activity indicator if event is being deleted.
        findViewById<FrameLayout>(R.id.blockingActivityIndicator).isVisible = isDeletingEvent
    }

    // endregion

    // region Actions

    private fun handleGroupNameClick(view: View) {
        delegate.onGroupNameClicked()
    }

    private fun copyLocationAndNotifyIfPossible() {
        // Retrieve the location.
        val location = location ?: return

        // Copy the location address to the clipboard and notify the user about this.
        copyToClipboardAndShowToast(location, location)
    }

    /**
     * Copies the location to the clipboard when the location is long-clicked.
     */
    private fun handleLocationLongClick(view: View): Boolean {
        copyLocationAndNotifyIfPossible()
        // Returning true consumes the long click, so the plain click that opens maps does not also
        // fire.
        return true
    }

    private fun handleLocationClick(view: View) {
        openLocationInMapsIfPossible()
    }

    private fun handleRefresh() {
        delegate.onRefresh()
    }

    private fun openLocationInMapsIfPossible() {
        // Retrieve the location.
        val location = location ?: return

        // Try to open location in a map application on this device.
        chooseActivityIfPossible(ShowMapsIntent(location), getString(R.string.open_address, location))
    }

    private fun saveEventToCalendar() {
        val event = event ?: return
        val intent =
            Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.initialStart.millis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.end.millis)
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay)
                .putExtra(CalendarContract.Events.TITLE, event.title)
                .putExtra(CalendarContract.Events.DESCRIPTION, markwon.toMarkdown(description.orEmpty()).toString())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
        chooseActivityIfPossible(intent, getString(R.string.save_event_in_calendar))
    }

    /**
     * Show confirmation dialog. Suspend execution until user makes a choice.
     */
    private suspend fun showConfirmDeleteEventDialog() =
        suspendCoroutine<Boolean> { continuation ->
            onUiThread {
                Dialogs.confirmation(
                    this,
                    getString(R.string.are_you_sure), getString(R.string.delete_event_message),
                    negativeText = getString(R.string.cancel), positiveText = getString(R.string.delete_event),
                    onNegative = {
                        continuation.resume(value = false)
                    }, onPositive = {
                        continuation.resume(value = true)
                    }
                ).show()
            }
        }

    private val isAllDay: Boolean
        get() = event?.isAllDay ?: false

    /**
     * Updates the UI with the correct date and time
     *
     * The date and time in the detail panel is displayed in one of two modes: same-day or multi-day.
     *
     * Single day event
     * ---------------------
     * date
     * from/to   time - time
     *
     * Multi-day event
     * ---------------------
     * from      date - time
     * to        date - time
     *
     * Labels 'from' and 'to' are given equal widths.
     */
    @SuppressLint("DefaultLocale")
    private fun updateDateTime() {
        // Retrieve the event.
        val event = event ?: return

        val start = event.initialStart
        val end = event.end

        val fromStringExtension = getString(R.string.from)
        val toStringExtension = getString(R.string.to)
        val fromToStringExtension = getString(R.string.from_to)

        val startDate = start.toLocalDate()
        val startTime = start.toLocalTime()
        val startTimeString = startTime.toShortStyleString(context = this)
        val endDate = end.toLocalDate()
        val endTime = end.toLocalTime()
        val endTimeString = endTime.toShortStyleString(context = this)

        // Whether the event starts and ends on the same day.
        val isSameDay = startDate == endDate

        // Create date time string using argument interpolation.
        val dateTimeSpannableString = SpannableString(String.format(fromToStringExtension, startTimeString, endTimeString))
        // Gives the from and to labels inside the interpolated time string the secondary footnote
        // style.
        dateTimeSpannableString.setSpan(fromStringExtension, TextAppearanceSpan(this, R.style.TextView_Secondary_Footnote))
        dateTimeSpannableString.setSpan(toStringExtension, TextAppearanceSpan(this, R.style.TextView_Secondary_Footnote))

        // If event spans multiple days, add start date and time to view.
        findViewById<LinearLayout>(R.id.startDateTimeContainer).isVisible = !isSameDay

        // Always add start date and time accordingly.
        findViewById<MaterialTextView>(R.id.eventDetailStartDateTimeTextView).text = if (isAllDay) {
            // All-day events show only the full date. Otherwise the date and short time are joined
            // by a bullet operator (U+2219).
            startDate.toFullStyleString(this)
        } else {
            String.format("%s \u2219 %s", startDate.toEventDetailStyleString(), startTimeString)
        }

        // If event spans multiple days, add end date and time to view.
        findViewById<LinearLayout>(R.id.endDateTimeContainer).isVisible = !isSameDay

        if (isAllDay) {
            findViewById<MaterialTextView>(R.id.eventDetailEndDateTimeTextView).text = endDate.toFullStyleString(this)
        } else {
            val endDateStyleString = endDate.toEventDetailStyleString()
            findViewById<MaterialTextView>(R.id.eventDetailEndDateTimeTextView).text = String.format("%s \u2219 %s", endDateStyleString, endTimeString)
        }

        // If event is on a single day, show the date on its own.
        findViewById<MaterialTextView>(R.id.eventDetailDateTextView).text = startDate.toFullStyleString(this).capitalize()
        findViewById<MaterialTextView>(R.id.eventDetailDateTextView).isVisible = isSameDay

        findViewById<MaterialTextView>(R.id.eventDetailTimeTextView).text = dateTimeSpannableString
        // The time row appears only for same-day events with times. A same-day all-day event shows
        // the date plus the all-day label instead.
        findViewById<MaterialTextView>(R.id.eventDetailTimeTextView).isVisible = (isSameDay && !isAllDay)

        findViewById<MaterialTextView>(R.id.eventDetailIsAllDayTextView).isVisible = isAllDay

        // Before the first layout this is a no-op because widths are zero; the doOnLayout hook in
        // onCreate covers that case.
        updateEventFromToTextViewWidths()
    }

    /**
     * Set the width of the views eventDetailFromTextView and eventDateToTextView correctly.
     */
    private fun updateEventFromToTextViewWidths() {
        // Determine the width to have both views set to.
        val toDateTextViewWidth = findViewById<MaterialTextView>(R.id.eventDateToTextView).width
        val fromDateTextViewWidth = findViewById<MaterialTextView>(R.id.eventDetailFromTextView).width
        // Both labels get the wider width. For example, widths of 40 and 56 px both become 56, so
        // the date columns line up.
        val finalFromDateAndToDateTextViewsWidth = max(fromDateTextViewWidth, toDateTextViewWidth)

        // UI is not yet loaded.
        if (finalFromDateAndToDateTextViewsWidth == 0) return

        // Set views to determined width.
        findViewById<MaterialTextView>(R.id.eventDateToTextView).layoutWidth = finalFromDateAndToDateTextViewsWidth
        findViewById<MaterialTextView>(R.id.eventDetailFromTextView).layoutWidth = finalFromDateAndToDateTextViewsWidth
    }

    // endregion

    // region Protocol conformance

    // region DonkeyBaseActivity

    override fun onCreate() {
        super.onCreate()

        // Initialise toolbar.
        initialiseToolbar(R.drawable.ic_arrow_back)

        // Configure event detail group name text view.
        findViewById<MaterialTextView>(R.id.eventDetailGroupNameTextView).setOnClickListener(::handleGroupNameClick)

        // Configure eventDetailSwipeRefreshLayout.
        findViewById<SwipeRefreshLayout>(R.id.eventDetailSwipeRefreshLayout).setColorSchemeColors(color(R.color.churchSpecificColor))
        findViewById<SwipeRefreshLayout>(R.id.eventDetailSwipeRefreshLayout).setOnRefreshListener(::handleRefresh)

        // Configure views for location.
        findViewById<ConstraintLayout>(R.id.eventDetailLocationContainer).setOnClickListener(::handleLocationClick)
        findViewById<ConstraintLayout>(R.id.eventDetailLocationContainer).setOnLongClickListener(::handleLocationLongClick)

        // Enable linkify of links in description text view.
        findViewById<BetterTextView>(R.id.eventDetailDescriptionTextView).isLinkifyEnabled = true

        // Initialise pdf table view.
        findViewById<EasyRecyclerView>(R.id.eventDetailPdfRecyclerView).dataSource = this
        findViewById<EasyRecyclerView>(R.id.eventDetailPdfRecyclerView).delegate = this

        // Update widths of start and end date time text views after they have been laid out correctly.
        // This way, calls to 'width' will not yield zero.
        doOnLayout {
            updateEventFromToTextViewWidths()
        }

        // Update UI.
        updateUI(animated = false)
    }

    // endregion

    // region EasyRecyclerView

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        // The list has a single row type, the pdf row layout.
        return R.layout.row_pdf
    }

    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int
    ): PdfRowViewHolder {
        return PdfRowViewHolder(itemView)
    }

    override fun prepareViewHolderForDisplay(
        view: EasyRecyclerView,
        holder: BetterViewHolder,
        path: IndexPath
    ) {
        // Retrieve requested pdf.
        val pdf = pdfs.getOrNull(path.row) ?: return

        // Style pdf events recycler view cell.
        val castedHolder = holder as PdfRowViewHolder
        castedHolder.onPdfButtonClicked = {
            // Captures the pdf bound in this call, so the button reports the row's current pdf.
            delegate.onPdfSelected((pdf))
        }
        castedHolder.updateWith(
            pdf,
            dataSource::fileUrl
        )
    }

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return pdfs.size
    }

    override fun onRowSelected(
        view: EasyRecyclerView,
        holder: BetterViewHolder,
        path: IndexPath
    ) {
        // Retrieve requested pdf.
        val pdf = pdfs.getOrNull(path.row) ?: return

        // Notify delegate that pdf has been selected.
        delegate.onPdfSelected(pdf)
    }

    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        // Retrieve requested pdf.
        val pdf = pdfs.getOrNull(indexPath.row) ?: return 0

        // The id is derived from the pdf's hash, so equal pdfs get equal ids.
        return pdf.hashCode().toLong()
    }

    // endregion

    // region EventDetailView

    override fun navigateToCreateOrEditEventPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(
            CreateOrEditEventViewImpl::class, controllerPreparationHandler,
            transition = ModalPushActivityTransition
        )
    }

    override suspend fun confirmDeleteEvent(): Boolean {
        return showConfirmDeleteEventDialog()
    }

    override fun notifyDownloadPdfProgressUpdated(remotePdf: RemotePdf) {
        // RecyclerView must be touched on the UI thread, so the refresh is posted there. Every row
        // is rebound to show the new progress.
        onUiThread {
            findViewById<EasyRecyclerView>(R.id.eventDetailPdfRecyclerView).notifyDataSetChanged()
        }
    }

    override fun notifyDownloadPdfCompleted(remotePdf: RemotePdf) {
        onUiThread {
            findViewById<EasyRecyclerView>(R.id.eventDetailPdfRecyclerView).notifyDataSetChanged()
        }
    }

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    // endregion

    // endregion

    override fun onBackPressed() {
        // Back is routed to the delegate. The activity only closes when navigateBack is called.
        delegate.onBackButtonClicked()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Retrieve menu inflater from activity.
        val menuInflater = menuInflater

        // Inflate event detail menu.
        menuInflater.inflate(R.menu.menu_event_detail, menu)

        // Retrieve edit and delete event menu items.
        editMenuItem = menu.findItem(R.id.eventDetailEditEventMenuItem)
        deleteMenuItem = menu.findItem(R.id.eventDetailDeleteEventMenuItem)

        // Update UI.
        updateUI(animated = false)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Notify delegate that user has tapped on back.
                delegate.onBackButtonClicked()
            }

            R.id.eventDetailDeleteEventMenuItem -> {
                // Notify delegate that user has tapped on delete event.
                delegate.onDeleteEventButtonClicked()
            }

            R.id.eventDetailEditEventMenuItem -> {
                // Notify delegate that user has tapped on edit event.
                delegate.onEditEventButtonClicked()
            }

            R.id.eventDetailSaveEventToCalendarMenuItem -> {
                // Save event to calendar.
                saveEventToCalendar()
            }
        }
        // Every branch falls through to the base implementation, which supplies the return value,
        // including for home.
        return super.onOptionsItemSelected(item)
    }

}
