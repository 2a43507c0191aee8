/*
 * Shows one user's detail screen: a header with name, functions, about text and image, a list of
 * profile items, a grid of the user's groups, and report and delete menu actions. All state is
 * read through dataSource, and every user action is passed to delegate, so both must be assigned
 * before onCreate runs. updateUI is the single redraw path. It runs once from onCreate, again from
 * onCreateOptionsMenu once the menu items exist, and whenever it is called through UserDetailView.
 * One UserDetailRecyclerViews object holds the user and groups and backs both recycler views.
 */
package app.quanonex.church.user.detail

import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.useTintForLightStatusBar
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.FancyDetailView
import app.quanonex.church.common.ui.recyclerview.EasyGridRecyclerView
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Group
import app.quanonex.church.model.User
import app.quanonex.church.model.name
import app.quanonex.church.model.hasFunctions
import app.quanonex.church.model.hasAbout
import app.quanonex.church.reportugc.ReportUGCViewImpl
import com.google.android.material.textview.MaterialTextView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The UserDetailViewImpl contains the user detail screen
 */
class UserDetailViewImpl: DonkeyBaseActivity(R.layout.view_user_detail), UserDetailView {

    /**
     * lateinit, so any read before assignment throws; onCreate reads it at once through
     * isDisplayedModal.
     */
    override lateinit var dataSource: UserDetailView.DataSource
    override lateinit var delegate: UserDetailView.Delegate

    /**
     * Assigned in onCreate; updateUI dereferences it, so updateUI must not run before onCreate.
     */
    private lateinit var userDetailRecyclerViews: UserDetailRecyclerViews

    /**
     * Null until onCreateOptionsMenu. updateUI uses safe calls, so earlier redraws skip the menu,
     * and onCreateOptionsMenu redraws again to catch up.
     */
    private var reportMenuItem: MenuItem? = null
    private var deleteMenuItem: MenuItem? = null

    // MARK: - DataSource

    private val canEditOrDeleteUser: Boolean get() =
        dataSource.canEditOrDeleteUser()

    /**
     * These getters query dataSource on every read rather than caching, so each updateUI sees
     * current values.
     */
    private val canReportUser: Boolean get() =
        dataSource.canReportUser()

    private val groups: List<Group> get() =
        dataSource.groups()

    /**
     * Each read calls dataSource.groups() again; updateUI reads it twice.
     */
    private val hasGroups: Boolean get() =
        groups.isNotEmpty()

    private val user: User? get() =
        dataSource.user()

    private val isDeletingUser: Boolean get() =
        dataSource.isDeletingUser()

    private val isDisplayedModal: Boolean get() =
        dataSource.isDisplayedModal()

    private val isLoading: Boolean get() =
        dataSource.isLoading()

    // MARK: - Dialogs

    override suspend fun confirmDeleteChurchMember(churchMember: ChurchMember): Boolean =
        showConfirmDeleteUserDialog(churchMember)

    // Suspends until the user cancels (false) or confirms (true) the deletion
    private suspend fun showConfirmDeleteUserDialog(churchMember: ChurchMember): Boolean = suspendCoroutine { continuation ->
        onUiThread {
            // The dialog is posted to the UI thread because the suspending caller may run on
            // another thread; each button resumes the coroutine with its answer.
            Dialogs.confirmation(
                context = this@UserDetailViewImpl,
                title = getString(R.string.are_you_sure),
                message = getString(R.string.confirm_delete_user, churchMember.name),
                negativeText = getString(R.string.cancel),
                positiveText = getString(R.string.delete),
                onNegative = { continuation.resume(false) },
                onPositive = { continuation.resume(true) }
            ).show()
        }
    }

    // MARK: - Navigation

    override fun navigateBack() {
        // A modally shown screen closes with the modal pop, so the exit animation matches how it
        // was opened.
        val transition = if (isDisplayedModal) ModalPopActivityTransition else PopActivityTransition
        finish(transition)
    }

    override fun navigateToGroupDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        // The handler is passed straight through so the caller can prepare the new screen's
        // controller; both destinations open with the modal push.
        startActivity(GroupDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToReportUGCPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ReportUGCViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    // MARK: - Activity

    override fun onBackPressed() {
        // Back presses go to the delegate instead of super, so the activity only closes when the
        // delegate decides to, for example via navigateBack.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // Close icon when modal, back arrow otherwise; the title stays empty because the name is
        // shown in the FancyDetailView header.
        initialiseToolbar(
            navigationIconResId = if (isDisplayedModal) R.drawable.ic_close else R.drawable.ic_arrow_back,
            title = "",
            tintResId = color(R.color.churchSpecificColor)
        )

        useFullscreen = true
        useTintForLightStatusBar = false

        val profileItemsRecyclerView = findViewById<EasyRecyclerView>(R.id.profileItemsRecyclerView)
        val groupsRecyclerView = findViewById<EasyGridRecyclerView>(R.id.groupsRecyclerView)
        // Function references bind the current dataSource and delegate, so image URLs and group
        // taps are routed to them.
        userDetailRecyclerViews = UserDetailRecyclerViews(this, profileItemsRecyclerView, groupsRecyclerView).apply {
            fileUrl = dataSource::fileUrl
            onGroupSelected = delegate::onGroupSelected
        }

        // The same object is both data source and delegate for each list.
        findViewById<EasyRecyclerView>(R.id.profileItemsRecyclerView).apply {
            dataSource = userDetailRecyclerViews
            delegate = userDetailRecyclerViews
        }

        findViewById<EasyGridRecyclerView>(R.id.groupsRecyclerView).apply {
            dataSource = userDetailRecyclerViews
            delegate = userDetailRecyclerViews
        }

        // Not animated, so the first content appears without a transition.
        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_user_detail, menu)

        reportMenuItem = menu.findItem(R.id.userDetailReportUGCMenuItem)
        deleteMenuItem = menu.findItem(R.id.userDetailDeleteUserMenuItem)

        // Runs here rather than in onCreate, once the menu has been inflated.
        findViewById<FancyDetailView>(R.id.fancyDetailView).hasBackButton = true

        // Redraws now that the menu items exist, so their visibility is applied.
        updateUI(animated = false)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.userDetailDeleteUserMenuItem -> delegate.onDeleteUserButtonClicked()
            R.id.userDetailReportUGCMenuItem -> delegate.onReportUserButtonClicked()
        }
        // Returns the superclass result even for handled ids.
        return super.onOptionsItemSelected(item)
    }

    // MARK: - Functions

    private fun updateFancyDetailView() {
        // Until a user is loaded, the header keeps whatever it showed before.
        val user = user ?: return
        findViewById<FancyDetailView>(R.id.fancyDetailView).run {
            isSubtitleVisible = user.hasFunctions
            isDescriptionVisible = user.hasAbout
            updateUI(
                newTitle = user.name,
                newSubtitle = user.functions.joinToString(" \u2219 "),
                newDescription = user.about
            )
            updateImage(
                image = user.image,
                fileUrl = { key -> key?.let(dataSource::fileUrl) }
            )
        }
    }

    // MARK: - Update

    override fun updateUI(animated: Boolean) {
        val user = user

        reportMenuItem?.isVisible = canReportUser
        deleteMenuItem?.isVisible = canEditOrDeleteUser

        // The header's right button is shown when at least one of report or delete is allowed.
        findViewById<FancyDetailView>(R.id.fancyDetailView).hasRightButton = canReportUser || canEditOrDeleteUser

        if (animated) {
            // The recycler views and toolbar are excluded, so only the header and visibility
            // changes animate.
            val transition = ParallelAutoTransition()
                .excludeTarget(findViewById<EasyRecyclerView>(R.id.profileItemsRecyclerView), true)
                .excludeTarget(findViewById<EasyGridRecyclerView>(R.id.groupsRecyclerView), true)
                .excludeTarget(R.id.toolbar, true)

            beginDelayedTransition(transition)
        }

        updateFancyDetailView()

        userDetailRecyclerViews.apply {
            // Qualified this is needed because the apply receiver has properties with the same
            // names.
            this.user = this@UserDetailViewImpl.user
            this.groups = this@UserDetailViewImpl.groups
        }

        // This must run after the user is set, because hasProfileItems has to reflect the user just passed
        // in. The message stays hidden while loading so it doesn't flash before data arrives.
        findViewById<MaterialTextView>(R.id.userDetailNoContactInfoTextView).isVisible = !isLoading && !userDetailRecyclerViews.hasProfileItems
        findViewById<MaterialTextView>(R.id.groupsTitleTextView).isVisible = hasGroups
        findViewById<EasyGridRecyclerView>(R.id.groupsRecyclerView).isVisible = hasGroups
        findViewById<ProgressBar>(R.id.userDetailActivityIndicator).isVisible = isLoading
        // A full overlay blocks input while the deletion runs.
        findViewById<FrameLayout>(R.id.blockingActivityIndicator).isVisible = isDeletingUser
    }
}
