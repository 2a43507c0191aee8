/*
 * Activity that shows the form for creating or editing a calendar event and works as a passive
 * view. It reads every displayed value from dataSource on demand and passes every user action to
 * delegate. updateUI re-reads all of those values and pushes them into the widgets, so it has to
 * run again after the underlying data changes. Date and time labels change through a shared fade
 * animation that swaps their text at its midpoint. The same instance also feeds and handles the
 * PDF list, and it starts the Places autocomplete overlay to pick a location.
 */
package app.quanonex.church.main.calendar.createoredit

import android.annotation.SuppressLint
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.doOnLayout
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.datetime.toEventDetailStyleString
import app.quanonex.church.common.extension.datetime.toShortStyleString
import app.quanonex.church.common.extension.datetimepicker.onDateSet
import app.quanonex.church.common.extension.datetimepicker.onTimeSet
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.UploadInfoView
import app.quanonex.church.common.ui.donkey.AndroidBug5497Workaround
import app.quanonex.church.common.ui.donkey.selectgroup.SelectGroupButtonView
import app.quanonex.church.common.ui.donkey.selectgroup.SelectGroupListView
import app.quanonex.church.common.ui.media.PdfRowViewHolder
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.Group
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.Pdf
import app.quanonex.church.model.UploadInfo
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/**
 * Implements the view contract and both EasyRecyclerView roles, so one object drives the form and
 * supplies the rows of the PDF list.
 */
class CreateOrEditEventViewImpl :
    DonkeyBaseActivity(R.layout.view_create_or_edit_event),
    CreateOrEditEventView, EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    /**
     * Both are lateinit and are read from onCreate (through eventTitle, updateUI and the delegate
     * method references), so they must be assigned before the activity is created, or any access
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: CreateOrEditEventView.DataSource
    override lateinit var delegate: CreateOrEditEventView.Delegate

    // Custom ui

    private val selectGroupListView: SelectGroupListView by lazy {
        // Built lazily, so dataSource and delegate are first read when onCreate adds this view to
        // contentView; the bound references keep the instances present at that moment, so later
        // reassignment of either property does not reach this list.
        SelectGroupListView(this).apply {
            fileUrl = this@CreateOrEditEventViewImpl.dataSource::fileUrl
            onGroupSelected = this@CreateOrEditEventViewImpl.delegate::onGroupSelected
        }
    }

    // Custom ui actions

    override fun isSelectGroupVisible(): Boolean {
        return selectGroupListView.isVisible
    }

    /**
     * The keyboard is hidden first and the list is shown 100 ms later on the content view, so the
     * show does not run in the same pass as the hide; lastTouchDownPosition is read when the
     * delayed block runs, not when this method is called.
     */
    override fun showSelectGroup() {
        hideKeyboard()

        contentView.postDelayed({
            val selectGroupButtonView: SelectGroupButtonView =
                findViewById(R.id.createOrEditEventSelectGroupButtonView)

            selectGroupListView.show(selectGroupButtonView, lastTouchDownPosition)
        }, 100L)
    }

    override fun hideSelectGroup() {
        selectGroupListView.hide()
    }

    // Custom ui date time animation

    private val dateTimeAnimation = AlphaAnimation(1f, 0f).apply {
        // A 300 ms fade to transparent; with one REVERSE repeat it fades back in, about 600 ms in
        // total.
        duration = 300
        repeatCount = 1
        repeatMode = Animation.REVERSE
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {}
            // Runs at the midpoint, when the label is fully transparent, and writes all four date
            // and time strings from the current data source, whichever label started the
            // animation.
            override fun onAnimationRepeat(p0: Animation?) {
                findViewById<MaterialTextView>(R.id.createOrEditEventStartDateTextView).text = startDateString
                findViewById<MaterialTextView>(R.id.createOrEditEventStartTimeTextView).text = startTimeString
                findViewById<MaterialTextView>(R.id.createOrEditEventEndDateTextView).text = endDateString
                findViewById<MaterialTextView>(R.id.createOrEditEventEndTimeTextView).text = endTimeString
            }
            override fun onAnimationStart(p0: Animation?) {}
        })
    }

    // Google autocomplete for place search

    private val autoCompleteLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onAutoCompleteResult(result)
    }

    /**
     * On RESULT_OK, missing intent data or a Place without an address returns early, which also
     * skips the keyboard-hiding coroutine below. The same happens on RESULT_ERROR when there is no
     * status message. Any other result code, such as a cancel, only hides the keyboard.
     */
    private fun onAutoCompleteResult(result: ActivityResult) {
        when (result.resultCode) {
            RESULT_OK -> {
                val intent: Intent = result.data ?: return
                val address: String = Autocomplete.getPlaceFromIntent(intent).address ?: return

                delegate.onLocationChanged(address)
            }
            AutocompleteActivity.RESULT_ERROR -> {
                val intent = result.data ?: return
                val status = Autocomplete.getStatusFromIntent(intent)

                val statusMessage = status.statusMessage ?: return
                showErrorMessageIfPossible(statusMessage, null) {}
            }
        }

        // Hide the keyboard after a short delay
        launch(Dispatchers.Main) {
            delay(100)
            this@CreateOrEditEventViewImpl.hideKeyboard()
        }
    }

    /**
     * Only the ADDRESS field is requested, so that is the only Place value read back in
     * onAutoCompleteResult; the overlay opens with the current location text as its query.
     */
    fun navigateToSearchPlacePage() {
        val fields = listOf(Place.Field.ADDRESS)

        val intent = Autocomplete
            .IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
            .setInitialQuery(location)
            .build(this)

        autoCompleteLauncher.launch(intent)
    }

    // Lifecycle

    override fun onCreate() {
        super.onCreate()

        // Title resource depends on isEditing, which also locks the group button in updateUI.
        val titleString = if (isEditing) R.string.agenda_edit_item else R.string.agenda_new_item
        initialiseToolbar(R.drawable.ic_close, getString(titleString))

        useFullscreen = true
        contentView.addView(selectGroupListView)
        AndroidBug5497Workaround.assistActivity(this)

        // Each control only forwards to delegate; the displayed values change only when delegate
        // leads to a later updateUI.
        findViewById<SelectGroupButtonView>(R.id.createOrEditEventSelectGroupButtonView).setOnClickListener {
            delegate.onSelectGroupButtonClicked()
        }

        findViewById<BetterEditText>(R.id.createOrEditEventTitleTextField).onTextChangedListener = delegate::onTitleChanged
        findViewById<SwitchMaterial>(R.id.createOrEditEventIsAllDaySwitch).setOnCheckedChangeListener { _, isChecked ->
            delegate.onIsAllDayChanged(isChecked)
        }

        // Each date picker keeps the current time, and each time picker keeps the current date.
        // For example, picking 14:30 for the start time yields the current start date at 14:30.
        // LocalDate.toDateTime(LocalTime) uses the default time zone.
        findViewById<MaterialTextView>(R.id.createOrEditEventStartDateTextView).setOnClickListener {
            showDatePicker(startDate) { date ->
                val dateTime = date.toDateTime(startTime)
                delegate.onStartDateChanged(dateTime)
            }
        }
        findViewById<MaterialTextView>(R.id.createOrEditEventStartTimeTextView).setOnClickListener {
            showTimePicker(startTime) { time ->
                val dateTime = startDate.toDateTime(time)
                delegate.onStartDateChanged(dateTime)
            }
        }
        findViewById<MaterialTextView>(R.id.createOrEditEventEndDateTextView).setOnClickListener {
            showDatePicker(endDate) { date ->
                val dateTime = date.toDateTime(endTime)
                delegate.onEndDateChanged(dateTime)
            }
        }
        findViewById<MaterialTextView>(R.id.createOrEditEventEndTimeTextView).setOnClickListener {
            showTimePicker(endTime) { time ->
                val dateTime = endDate.toDateTime(time)
                delegate.onEndDateChanged(dateTime)
            }
        }

        findViewById<BetterEditText>(R.id.createOrEditEventDescriptionTextField).run {
            isLinkifyEnabled = true
            onTextChangedListener = delegate::onDescriptionChanged
        }
        findViewById<LinearLayout>(R.id.createOrEditEventLocationContainer).setOnClickListener {
            navigateToSearchPlacePage()
        }
        findViewById<AppCompatImageButton>(R.id.createOrEditEventClearLocationButton).setOnClickListener {
            // Clearing sends an empty string; updateUI then hides this button, because it is shown
            // only for non-blank locations.
            delegate.onLocationChanged("")
        }
        findViewById<LinearLayout>(R.id.createOrEditEventAddPdfContainer).setOnClickListener {
            delegate.onSelectPdfButtonClicked()
        }

        // Here dataSource and delegate belong to the recycler view, and both are set to this
        // activity.
        findViewById<EasyRecyclerView>(R.id.createOrEditEventPdfsRecyclerView).run {
            dataSource = this@CreateOrEditEventViewImpl
            delegate = this@CreateOrEditEventViewImpl
        }

        // Focus and keyboard go to the title only when it is empty.
        if (eventTitle.isEmpty()) {
            findViewById<BetterEditText>(R.id.createOrEditEventTitleTextField).requestFocusAndShowKeyboard()
        }

        // Runs after layout so the status bar height can be read. It gives the spacer view that
        // height and pushes the container down by the same amount.
        doOnLayout {
            val statusBarHeight = this.statusBarHeight

            findViewById<View>(R.id.createOrEditEventStatusBarView).layoutHeight = statusBarHeight
            findViewById<ConstraintLayout>(R.id.createOrEditEventContainer).setMarginTop(statusBarHeight)
        }

        // First fill of every widget, without a transition.
        updateUI(animated = false)
    }

    // Menu

    private var finishMenuItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_create_or_edit_event, menu)
        // Kept so updateUI can toggle it. It is null until the menu exists, which is why updateUI
        // uses a safe call and why updateUI runs again here.
        finishMenuItem = menu.findItem(R.id.createOrEditEventFinishMenuItem)

        updateUI(animated = false)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Both items only notify delegate and still return the superclass result; closing the screen
     * happens through navigateBack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }
            R.id.createOrEditEventFinishMenuItem -> {
                delegate.onFinishButtonClicked()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The superclass is not called, so Back never finishes the activity by itself; delegate
     * decides, for example by calling navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onPause() {
        super.onPause()

        hideKeyboard()
    }

    /**
     * With animated set, the two edit fields are excluded from the transition, so only the other
     * widgets animate their changes.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            val transition = ParallelAutoTransition()
                .excludeTarget(findViewById<BetterEditText>(R.id.createOrEditEventTitleTextField), true)
                .excludeTarget(findViewById<BetterEditText>(R.id.createOrEditEventDescriptionTextField), true)

            beginDelayedTransition(transition)
        }

        finishMenuItem?.isEnabled = canFinish

        selectGroupListView.groups = groups
        findViewById<SelectGroupButtonView>(R.id.createOrEditEventSelectGroupButtonView).run {
            updateWith(group, dataSource::fileUrl)
            isEnabled = isEditing.not()
        }

        // The title is reset from the data source on every update; the next two calls let a long
        // title wrap over any number of lines.
        findViewById<BetterEditText>(R.id.createOrEditEventTitleTextField).setText(eventTitle)
        findViewById<BetterEditText>(R.id.createOrEditEventTitleTextField).setHorizontallyScrolling(false)
        findViewById<BetterEditText>(R.id.createOrEditEventTitleTextField).setMaxLines(Integer.MAX_VALUE)

        findViewById<SwitchMaterial>(R.id.createOrEditEventIsAllDaySwitch).isChecked = isAllDay

        // Labels are never assigned here directly. A label whose text differs starts the shared
        // fade, and the fade's repeat callback writes all four strings. So even the first call
        // with animated = false fades them in.
        findViewById<MaterialTextView>(R.id.createOrEditEventStartDateTextView).startAnimationIfNeeded(startDateString)
        findViewById<MaterialTextView>(R.id.createOrEditEventStartTimeTextView).startAnimationIfNeeded(startTimeString)
        // Time labels are hidden for all-day events; the dates stay visible.
        findViewById<MaterialTextView>(R.id.createOrEditEventStartTimeTextView).isVisible = isAllDay.not()

        findViewById<MaterialTextView>(R.id.createOrEditEventEndDateTextView).startAnimationIfNeeded(endDateString)
        findViewById<MaterialTextView>(R.id.createOrEditEventEndTimeTextView).startAnimationIfNeeded(endTimeString)
        findViewById<MaterialTextView>(R.id.createOrEditEventEndTimeTextView).isVisible = isAllDay.not()

        findViewById<BetterEditText>(R.id.createOrEditEventDescriptionTextField).setText(description)

        findViewById<MaterialTextView>(R.id.createOrEditEventLocationTextField).text = location

        findViewById<AppCompatImageButton>(R.id.createOrEditEventClearLocationButton).isVisible = location.isNotBlank()

        // Reloads the PDF rows, which re-read pdfs from the data source.
        findViewById<EasyRecyclerView>(R.id.createOrEditEventPdfsRecyclerView).notifyDataSetChanged()

        // The upload progress view is visible only while the event is being finished.
        findViewById<UploadInfoView>(R.id.createOrEditEventUploadView).isVisible = isFinishingEvent
        findViewById<UploadInfoView>(R.id.createOrEditEventUploadView).uploadInfo = uploadInfo
    }

    // Navigation

    override fun navigateBack() {
        // Closes the activity with the modal pop transition.
        finish(ModalPopActivityTransition)
    }

    // Self driven data

    private val canFinish: Boolean
        get() = dataSource.canFinish()

    /**
     * Like canFinish above, each of these getters calls the data source on every read and caches
     * nothing, so each updateUI shows current values but repeats every call.
     */
    private val description: String
        get() = dataSource.description()

    private val endDateTime: DateTime
        get() = dataSource.endDateTime()

    private val group: Group?
        get() = dataSource.group()

    private val groups: List<Group>
        get() = dataSource.groups()

    private val location: String
        get() = dataSource.location()

    private val pdfs: List<Pdf>
        get() = dataSource.pdfs()

    private val startDateTime: DateTime
        get() = dataSource.startDateTime()

    private val eventTitle: String
        get() = dataSource.title()

    private val uploadInfo: UploadInfo
        get() = dataSource.uploadInfo()

    private val isAllDay: Boolean
        get() = dataSource.isAllDay()

    private val isEditing: Boolean
        get() = dataSource.isEditing()

    private val isFinishingEvent: Boolean
        get() = dataSource.isFinishing()

    // Date and time

    internal val startDate: LocalDate
        get() = startDateTime.toLocalDate()

    /**
     * Formats the start date in the event-detail style and uppercases its first letter; the lint
     * warning is suppressed on the getter.
     */
    @get:SuppressLint("DefaultLocale")
    private val startDateString: String
        get() = startDate.toEventDetailStyleString().capitalize()

    /**
     * Start and end values are split into date and time so the pickers can change one part and
     * keep the other.
     */
    internal val startTime: LocalTime
        get() = startDateTime.toLocalTime()

    private val startTimeString: String
        get() = startTime.toShortStyleString(this)

    internal val endDate: LocalDate
        get() = endDateTime.toLocalDate()

    @get:SuppressLint("DefaultLocale")
    private val endDateString: String
        get() = endDate.toEventDetailStyleString().capitalize()

    internal val endTime: LocalTime
        get() = endDateTime.toLocalTime()

    private val endTimeString: String
        get() = endTime.toShortStyleString(this)

    // RecyclerView

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        // The section is ignored; the list is treated as one section with one row per PDF.
        return pdfs.count()
    }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        // There is only one row type, and its layout resource id serves as the view type.
        return R.layout.row_pdf
    }

    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int
    ): PdfRowViewHolder {
        // Every row gets a PdfRowViewHolder, which the cast in prepareViewHolderForDisplay relies
        // on.
        return PdfRowViewHolder(itemView)
    }

    override fun prepareViewHolderForDisplay(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath
    ) {
        // pdfs is fetched again here, so a row index past the end of the current list returns
        // without binding the holder.
        val pdf = pdfs.getOrNull(indexPath.row) ?: return

        (viewHolder as PdfRowViewHolder).apply {
            // The row's buttons forward straight to delegate, and the row is filled through the
            // data source's fileUrl lookup.
            onPdfButtonClicked = delegate::onPdfButtonClicked
            onDeletePdfButtonClicked = delegate::onDeletePdfButtonClicked
            updateWith(pdf, dataSource::fileUrl, true)
        }
    }

    /**
     * The id is the Pdf hash code. Equal Pdf values get the same id, and a row past the end gets
     * 0.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        return (pdfs.getOrNull(indexPath.row)?.hashCode() ?: 0).toLong()
    }

    /**
     * A picked local PDF is passed to delegate, which is expected to add it and refresh the list.
     */
    override fun onPdfSelected(localPdf: LocalPdf) {
        delegate.onLocalPdfSelected(localPdf)
    }

    // Date, Time picker

    private fun showDatePicker(date: LocalDate, onDateSelected: (date: LocalDate) -> Unit) {
        // Shows a dialog opened on the given date; onDateSelected receives the chosen LocalDate.
        val dialog = Dialogs.datePicker(date)

        dialog.onDateSet(onDateSelected)
            .show(supportFragmentManager, "DatePickerDialog")
    }

    /**
     * Same as the date picker, for times.
     */
    private fun showTimePicker(time: LocalTime, onTimeSelected: (time: LocalTime) -> Unit) {
        val dialog = Dialogs.timePicker(time)

        dialog.onTimeSet(onTimeSelected)
            .show(supportFragmentManager, "TimePickerDialog")
    }

    // Custom ui

    private fun MaterialTextView.startAnimationIfNeeded(text: String) {
        // An unchanged label starts no animation, so refreshing the form does not make it flicker.
        if (this.text == text) return

        startAnimation(dateTimeAnimation)
    }
}
