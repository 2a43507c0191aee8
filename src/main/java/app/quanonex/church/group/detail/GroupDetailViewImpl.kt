/*
 * Android activity that renders a group's detail screen: a header with the group's name,
 * description and image, an access button, edit actions, a sectioned member list and a settings
 * block. It keeps no screen state of its own. Every render reads through dataSource, and every
 * tap, long press or menu choice is forwarded to delegate. updateUI is the single re-render entry
 * point, and it fans out to the top, member and settings helpers. The activity is also the data
 * source and delegate of its own EasyRecyclerView. Confirmation dialogs suspend the caller until a
 * button is tapped, and the edit page's result is parsed from JSON extras and passed on to
 * delegate.
 */
package app.quanonex.church.group.detail

import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.addgroupmember.AddGroupMemberViewImpl
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.useTintForLightStatusBar
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.FancyDetailView
import app.quanonex.church.common.ui.PopupMenus
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.media.ImageButtonWithTitle
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.share.ShareSheet
import app.quanonex.church.common.ui.share.ShareType
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.cropphoto.CropImageItem
import app.quanonex.church.cropphoto.toLocalImage
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.group.edit.CreateOrEditGroupParameters
import app.quanonex.church.group.edit.CreateOrEditGroupViewImpl
import app.quanonex.church.group.memberlist.GroupMemberListViewImpl
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.hasDescription
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isPendingMember
import app.quanonex.church.model.isStart
import app.quanonex.church.notifications.payloads.UserRequestedAccessToGroupPayload
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import app.quanonex.church.post.detail.PostDetailViewImpl
import app.quanonex.church.settings.notification.NotificationSettingsViewImpl
import app.quanonex.church.user.UserRowViewHolder
import app.quanonex.church.user.detail.UserDetailViewImpl
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GroupDetailViewImpl : DonkeyBaseActivity(R.layout.view_group_detail), GroupDetailView, EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    /**
     * Receives every user action from this screen. It is lateinit, so reading it before assignment
     * throws, which is why editGroupLauncher checks isInitialized first.
     */
    override lateinit var delegate: GroupDetailView.Delegate
    /**
     * Source of all displayed state. Nothing is cached here, so each render and each recycler
     * callback sees current values. onCreate calls updateUI, which reads it, so it must be
     * assigned before then.
     */
    override lateinit var dataSource: GroupDetailView.DataSource

    /**
     * Cap on rows in the approved-member section. numberOfRowsInSection clamps to it, and
     * isShowMore treats the row at index cap minus one as the link row.
     */
    private val maxGroupMembersToShow = 7
    /**
     * Built once, on the first share, and reused. showShareSheet reconfigures it on each call. A
     * null image key maps to a null URL instead of calling dataSource.
     */
    private val shareSheet: ShareSheet by lazy {
        ShareSheet(this).also {
            it.setFileUrl { key -> key?.let(dataSource::fileUrl) }
            it.setType(ShareType.GROUP)
        }
    }

    /**
     * Registered as a field initializer, so it is set up during construction, as the Activity
     * Result API requires before the activity starts. The result carries two independent extras,
     * and each is forwarded only when it parses.
     */
    private val editGroupLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@registerForActivityResult
        // A malformed group JSON is logged and becomes null, so onGroupEdited is not called at
        // all.
        data.getStringExtra("updatedUserProperties")?.let { json ->
            try {
                moshi.adapter(Group::class.java).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }?.let { group ->
            if (this::delegate.isInitialized) {
                delegate.onGroupEdited(group)
            } else {
                // The delegate is not attached yet, so hand the result over a little later
                contentView.postDelayed({ delegate.onGroupEdited(group) }, 100)
            }
        }
        // The picture change is forwarded only when both the image item JSON parses and the
        // cropped Uri extra is present.
        data.getStringExtra("updatedImageItem")?.let { json ->
            try {
                moshi.adapter(CropImageItem::class.java).fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }?.toLocalImage()?.let { image ->
            data.getParcelableExtra<Uri>("updatedCroppedImage")?.let { croppedImage ->
                if (this::delegate.isInitialized) {
                    delegate.onPictureSelectedAndCropped(image, croppedImage)
                } else {
                    contentView.postDelayed({ delegate.onPictureSelectedAndCropped(image, croppedImage) }, 100)
                }
            }
        }
    }

    /**
     * Member rows report the tapped member, and the link row opens the full list. Rows whose index
     * has no member are ignored.
     */
    override fun onRowSelected(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        if (holder is UserRowViewHolder) {
            val groupMember = getGroupMember(path) ?: return
            delegate.onGroupMemberSelected(groupMember)
        } else if (holder is ShowMoreRowViewHolder) {
            delegate.onShowAllGroupMembersButtonClicked()
        }
    }

    /**
     * Holders are recycled, so the listeners and the enabled state are reassigned on every bind
     * rather than once.
     */
    override fun prepareViewHolderForDisplay(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        if (holder is UserRowViewHolder) {
            val groupMember = getGroupMember(path) ?: return
            val isSignedInUser = isSignedInUser(groupMember)
            // The signed-in user's own row is disabled.
            holder.isEnabled = isSignedInUser.not()
            holder.onDenyAccessButtonClicked = delegate::onDenyAccessButtonClicked
            holder.onGrantAccessButtonClicked = delegate::onGrantAccessButtonClicked
            holder.updateWith(groupMember, ::fileUrl, isSignedInUser)
            // The long-press admin menu is offered only for approved members. Members awaiting
            // approval get grant and deny buttons through the callbacks above.
            holder.setOnLongClickListener {
                if (groupMember.isApproved) {
                    showGroupAdminMenuIfPossible(groupMember)
                }
            }
        } else if (holder is ShowMoreRowViewHolder) {
            // Uses the full approved count, not the capped row count: with 20 approved members the
            // link reads with 20.
            holder.text = getString(R.string.show_all_members, approvedGroupMembers.size)
        }
    }

    /**
     * With access requests, section 0 holds the requests and section 1 the approved members.
     * Without them, the only section, 0, holds approved members.
     */
    override fun numberOfSections(recyclerView: EasyRecyclerView): Int =
        if (getHasUnapprovedGroupMembers()) 2 else 1

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int =
        if (getHasUnapprovedGroupMembers() && section == 0) {
            getUnapprovedGroupMembers().size
        } else {
            // Only the approved section is capped: 3 members give 3 rows, and 20 members give 7.
            approvedGroupMembers.size.coerceAtMost(maxGroupMembersToShow)
        }

    override fun viewTypeForSection(recyclerView: EasyRecyclerView): Int =
        R.layout.row_group_member_section

    /**
     * Layout ids double as view type ids, and viewHolderForItemView picks the holder class by the
     * same ids.
     */
    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int =
        if (isShowMore(indexPath)) R.layout.row_show_more else R.layout.row_user

    /**
     * The count 1 uses a separate singular string. Any other count, including 0, uses the
     * formatted plural string.
     */
    override fun prepareSectionViewForDisplay(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, section: Int) {
        val numberOfAccessRequests = getUnapprovedGroupMembers().size
        val numberOfGroupMembers = approvedGroupMembers.size
        (viewHolder as GroupMemberSectionRowViewHolder).text = (
            if (getHasUnapprovedGroupMembers() && section == 0) {
                if (numberOfAccessRequests == 1) {
                    getString(R.string.number_of_access_requests_one)
                } else {
                    getString(R.string.number_of_access_requests, numberOfAccessRequests)
                }
            } else {
                if (numberOfGroupMembers == 1) {
                    getString(R.string.number_of_group_members_one)
                } else {
                    getString(R.string.number_of_group_members, numberOfGroupMembers)
                }
            }
        )
    }

    /**
     * Every view type other than the link row gets a user row holder.
     */
    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): BetterViewHolder =
        if (viewType == R.layout.row_show_more) ShowMoreRowViewHolder(itemView) else UserRowViewHolder(itemView)

    override fun viewHolderForSectionView(recyclerView: EasyRecyclerView, itemView: View): GroupMemberSectionRowViewHolder =
        GroupMemberSectionRowViewHolder(itemView)

    /**
     * The link row has the fixed id 1. Member rows use the member's hashCode, and a row with no
     * member gets 0.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long =
        if (isShowMore(indexPath)) {
            1L
        } else {
            getGroupMember(indexPath)?.hashCode()?.toLong() ?: 0L
        }

    override fun navigateBack() {
        // Closes with the modal pop transition, which pairs with the modal push used to open modal
        // pages.
        finish(ModalPopActivityTransition)
    }

    override fun navigateToPostDetailPage(controllerPreparationHandler: (Any?) -> Unit) {
        // The handler is passed to the startActivity extension together with the transition. Modal
        // pages use ModalPushActivityTransition and drill-down pages use PushActivityTransition.
        startActivity(PostDetailViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToAddGroupMemberPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(AddGroupMemberViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToUserDetailPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(UserDetailViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToCreatePostPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(CreateOrEditPostViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    /**
     * Unlike the other navigations, this one is launched for a result. The parameters travel as
     * JSON, and the edit page's answer comes back through editGroupLauncher.
     */
    override fun navigateToEditGroupPage(parameters: CreateOrEditGroupParameters) {
        editGroupLauncher.launch(
            Intent(this, CreateOrEditGroupViewImpl::class.java).putParameters(
                moshi.adapter(CreateOrEditGroupParameters::class.java).toJson(parameters)
            )
        )
        // Applied right after launch so the edit page opens with the modal push animation.
        overridePendingTransition(ModalPushActivityTransition)
    }

    override fun navigateToGroupMemberListPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(GroupMemberListViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToNotificationSettingsPage() {
        startActivity(NotificationSettingsViewImpl::class, transition = PushActivityTransition)
    }

    // The payload is passed as JSON in the intent extras
    override val userRequestedAccessToGroupPayload: UserRequestedAccessToGroupPayload? get() {
        // Returns null when there are no extras, when the key is absent or when its value is null.
        // Malformed JSON is logged and also yields null.
        val extras = intent?.extras ?: return null
        if (!extras.containsKey("EXTRA_USER_REQUESTED_ACCESS_TO_GROUP")) return null
        val json = extras.getString("EXTRA_USER_REQUESTED_ACCESS_TO_GROUP", null) ?: return null
        return try {
            moshi.adapter(UserRequestedAccessToGroupPayload::class.java).fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Back is routed to the delegate instead of finishing directly. The delegate can then call
     * navigateBack, which closes with the modal pop transition.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    /**
     * Each control forwards a single delegate call. The final updateUI(false) draws the initial
     * state without animating it.
     */
    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(
            R.drawable.ic_close,
            "",
            color(R.color.churchSpecificColor)
        )
        useFullscreen = true
        useTintForLightStatusBar = false
        findViewById<MaterialButton>(R.id.groupDetailAccessButton).setOnClickListener { delegate.onAccessButtonClicked() }
        findViewById<ImageButtonWithTitle>(R.id.editGroupButton).setOnClickListener { delegate.onEditGroupButtonClicked() }
        findViewById<ImageButtonWithTitle>(R.id.changeGroupPictureButton).setOnClickListener { delegate.onChangeGroupPictureButtonClicked() }
        findViewById<ImageButtonWithTitle>(R.id.addMembersButton).setOnClickListener { delegate.onAddGroupMembersButtonClicked() }
        // This activity serves as both data source and delegate for the member list, so the
        // recycler calls back into the methods above.
        findViewById<EasyRecyclerView>(R.id.groupDetailGroupMembersRecyclerView).dataSource = this
        findViewById<EasyRecyclerView>(R.id.groupDetailGroupMembersRecyclerView).delegate = this
        findViewById<SingleLineItem>(R.id.groupDetailNotificationSettings).setOnClickListener { delegate.onNotificationSettingsButtonClicked() }
        findViewById<SingleLineItem>(R.id.leaveGroupItem).setOnClickListener { delegate.onGroupActionClicked(GroupDetailView.GroupAction.LEAVE_GROUP) }
        findViewById<SingleLineItem>(R.id.groupDetailDeleteGroupItem).setOnClickListener { delegate.onGroupActionClicked(GroupDetailView.GroupAction.DELETE_GROUP) }
        updateUI(false)
    }

    /**
     * Re-renders everything from dataSource. When animating, the detail header and the member list
     * are excluded from the shared transition and update without it.
     */
    override fun updateUI(animate: Boolean) {
        if (animate) {
            beginDelayedTransition(ParallelAutoTransition().excludeTarget(findViewById<FancyDetailView>(R.id.fancyDetailView), true).excludeTarget(findViewById<EasyRecyclerView>(R.id.groupDetailGroupMembersRecyclerView), true))
        }
        findViewById<ProgressBar>(R.id.groupDetailActivityIndicator).isVisible = isLoadingGroup()
        updateTopView()
        updateGroupMembersView()
        updateSettingsView()
        // The loading indicator and the top, member and settings parts are refreshed even without
        // a group. The header and the blocking indicator are updated only once a group exists.
        val group = group ?: return
        val localImage = dataSource.groupPicture()
        findViewById<FancyDetailView>(R.id.fancyDetailView).isSubtitleVisible = false
        // The description is hidden while a post is being shared, even when the group has one.
        findViewById<FancyDetailView>(R.id.fancyDetailView).isDescriptionVisible = group.hasDescription && isSharingPost().not()
        findViewById<FancyDetailView>(R.id.fancyDetailView).updateUI(group.name, null, group.description)
        // A locally picked image takes precedence over the group's stored image.
        if (localImage != null) {
            findViewById<FancyDetailView>(R.id.fancyDetailView).updateImage(localImage)
        } else {
            // The placeholder is used only when loading has finished and the group has no image.
            // While loading, no placeholder is passed.
            findViewById<FancyDetailView>(R.id.fancyDetailView).updateImage(group.image, { key -> key?.let(dataSource::fileUrl) }, if (isLoadingGroup().not() && group.image == null) R.drawable.ic_group_detail_placeholder else null)
        }
        findViewById<FrameLayout>(R.id.blockingActivityIndicator).isVisible = isLeavingOrDeletingGroup()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group_detail, menu)
        // Once the menu exists, the detail header shows its back button and its right button.
        findViewById<FancyDetailView>(R.id.fancyDetailView).hasBackButton = true
        findViewById<FancyDetailView>(R.id.fancyDetailView).hasRightButton = true
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.shareGroupMenuItem -> showShareSheet()
        }
        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) {
        delegate.onPictureSelectedAndCropped(localImage, croppedImage)
    }

    /**
     * Posted to the UI thread, so updateUI can be called from other threads.
     */
    private fun updateTopView() = onUiThread {
        findViewById<ConstraintLayout>(R.id.groupDetailTopContainer).isVisible = isLoadingGroup().not()
        findViewById<MaterialTextView>(R.id.groupDetailSharePostTextView).apply {
            isVisible = isSharingPost() && isApprovedGroupMember().not()
            text = if (isStartGroup()) {
                getString(R.string.join_start_group_to_read_post_instruction_text)
            } else {
                getString(R.string.join_invitation_only_group_to_read_post_instruction_text)
            }
        }
        findViewById<MaterialButton>(R.id.groupDetailAccessButton).apply {
            // Hidden only for an approved member who may not go to the group on the timeline. It
            // is visible to non-members and to pending members in every case.
            isVisible = (isApprovedGroupMember() && getCanGoToGroupOnTimeline().not()).not()
            // The text is blanked while access is updating, so the progress indicator next to it
            // is the only content shown.
            text = if (isUpdatingGroupAccess()) {
                ""
            } else {
                // Order matters. Approved and pending are checked before the group type, so a
                // pending member of a start group sees the withdraw text. A non-member of any
                // other group type sees the request access text.
                when {
                    isApprovedGroupMember() -> getString(R.string.go_to_group)
                    isPendingGroupMember() -> getString(R.string.withdraw_request)
                    isStartGroup() && isSharingPost() -> getString(R.string.join_group_and_view_post)
                    isStartGroup() -> getString(R.string.become_member)
                    else -> getString(R.string.request_access)
                }
            }
        }
        findViewById<ProgressBar>(R.id.groupDetailAccessActivityIndicator).isVisible = isUpdatingGroupAccess()
        findViewById<ImageButtonWithTitle>(R.id.editGroupButton).isVisible = getCanEdit()
        findViewById<ImageButtonWithTitle>(R.id.changeGroupPictureButton).apply {
            isVisible = getCanEdit()
            // Reads the access button visibility set just above, so this must stay after that
            // assignment. A visible button gives 12 dp of top margin, otherwise 24 dp.
            val isAccessButtonVisible = this@GroupDetailViewImpl.findViewById<MaterialButton>(R.id.groupDetailAccessButton).isVisible
            setMarginTop(this@GroupDetailViewImpl.dp(if (isAccessButtonVisible) 12 else 24))
        }
        findViewById<ImageButtonWithTitle>(R.id.addMembersButton).isVisible = getCanEdit()
    }

    // The last visible row links to the full member list
    private fun isShowMore(indexPath: IndexPath): Boolean {
        // Row index 6 of the approved section is always the link to the full list, because that
        // section's row count is capped at 7. With 20 approved members, rows 0 to 5 show members
        // and row 6 shows the link. The access request section is not capped and has no link.
        if (getHasUnapprovedGroupMembers() && indexPath.section == 0) return false
        return indexPath.row == maxGroupMembersToShow - 1
    }

    private fun updateGroupMembersView() = onUiThread {
        // Shown only after loading, and only when at least one approved member exists.
        findViewById<EasyRecyclerView>(R.id.groupDetailGroupMembersRecyclerView).isVisible = isLoadingGroup().not() && hasGroupMembers
        findViewById<EasyRecyclerView>(R.id.groupDetailGroupMembersRecyclerView).notifyDataSetChanged()
    }

    /**
     * Posted to the UI thread. The last two lines read visibilities set by the lines before them,
     * so this order must be kept.
     */
    private fun updateSettingsView() = onUiThread {
        findViewById<SingleLineItem>(R.id.groupDetailNotificationSettings).isVisible = isLoadingGroup().not() && isApprovedGroupMember()
        findViewById<SingleLineItem>(R.id.leaveGroupItem).isVisible = isLoadingGroup().not() && isApprovedGroupMember()
        findViewById<SingleLineItem>(R.id.groupDetailDeleteGroupItem).isVisible = isLoadingGroup().not() && dataSource.canDeleteGroup()
        // The delete item's top divider appears only when the leave item sits above it.
        findViewById<SingleLineItem>(R.id.groupDetailDeleteGroupItem).isTopDividerVisible = findViewById<SingleLineItem>(R.id.leaveGroupItem).isVisible
        // The section title depends only on the leave and delete items, not on the notification
        // item.
        findViewById<ConstraintLayout>(R.id.settingsSectionTitleView).isVisible = isLoadingGroup().not() && (findViewById<SingleLineItem>(R.id.leaveGroupItem).isVisible || findViewById<SingleLineItem>(R.id.groupDetailDeleteGroupItem).isVisible)
    }

    private val canDeleteGroupMember: Boolean
        get() = dataSource.canDeleteGroupMember()

    private fun canMakeGroupAdmin(groupMember: GroupMember): Boolean {
        return dataSource.canMakeGroupAdmin(groupMember)
    }

    private fun canEditGroupMember(groupMember: GroupMember): Boolean {
        // A member counts as editable if either admin action is permitted, and the popup is shown
        // only in that case.
        return canMakeGroupAdmin(groupMember) || canDeleteGroupMember
    }

    private fun isSignedInUser(groupMember: GroupMember): Boolean {
        return dataSource.isSignedInUser(groupMember)
    }

    private fun fileUrl(key: String) = dataSource.fileUrl(key)

    private fun isPendingGroupMember(): Boolean {
        // A null group compares unequal to true, so with no group loaded this and the similar
        // checks below return false.
        return group?.isPendingMember() == true
    }

    private val group: Group?
        get() = dataSource.group()

    private fun isApprovedGroupMember(): Boolean {
        return group?.isApprovedMember() == true
    }

    private fun isLoadingGroup(): Boolean {
        return dataSource.isLoadingGroup()
    }

    private fun isUpdatingGroupAccess(): Boolean {
        return dataSource.isUpdatingGroupAccess()
    }

    private val approvedGroupMembers: List<GroupMember>
        get() = dataSource.approvedGroupMembers()

    private val hasGroupMembers: Boolean
        get() = approvedGroupMembers.isNotEmpty()

    private fun getHasUnapprovedGroupMembers(): Boolean {
        return getUnapprovedGroupMembers().isNotEmpty()
    }

    private fun getUnapprovedGroupMembers(): List<GroupMember> {
        return dataSource.unapprovedGroupMembers()
    }

    private fun isStartGroup(): Boolean {
        return group?.isStart() == true
    }

    private fun isSharingPost(): Boolean {
        return dataSource.isSharingPost()
    }

    private fun getCanEdit(): Boolean {
        return group?.canEdit == true
    }

    private fun getCanGoToGroupOnTimeline(): Boolean {
        return dataSource.canGoToGroupOnTimeline()
    }

    private fun isLeavingOrDeletingGroup(): Boolean {
        return dataSource.isLeavingOrDeletingGroup()
    }

    /**
     * Maps a path to the member list of its section. getOrNull returns null for a row index beyond
     * that list rather than throwing.
     */
    private fun getGroupMember(indexPath: IndexPath): GroupMember? {
        return if (getHasUnapprovedGroupMembers() && indexPath.section == 0) {
            getUnapprovedGroupMembers()
        } else {
            approvedGroupMembers
        }.getOrNull(indexPath.row)
    }

    /**
     * Returns without showing anything when neither action is allowed. The popup is anchored at
     * the last touch-down position of the long press.
     */
    private fun showGroupAdminMenuIfPossible(groupMember: GroupMember) = onUiThread {
        if (canEditGroupMember(groupMember).not()) return@onUiThread
        PopupMenus.showGroupAdminPopup(
            this,
            lastTouchDownPosition,
            groupMember,
            canMakeGroupAdmin(groupMember),
            canDeleteGroupMember,
            { delegate.onMakeGroupAdminButtonClicked(groupMember) },
            { delegate.onDeleteGroupMemberButtonClicked(groupMember) }
        )
    }

    /**
     * Suspends until the user taps a dialog button, then returns true for confirm and false for
     * cancel.
     */
    override suspend fun confirmLeaveGroup(): Boolean {
        return showConfirmationDialog(GroupDetailView.GroupAction.LEAVE_GROUP)
    }

    override suspend fun confirmDeleteGroup(): Boolean {
        return showConfirmationDialog(GroupDetailView.GroupAction.DELETE_GROUP)
    }

    override suspend fun confirmDenyAccess(groupMember: GroupMember): Boolean {
        return showConfirmationDialog(GroupDetailView.GroupAction.DENY_ACCESS, groupMember)
    }

    /**
     * The coroutine is resumed only from the two button callbacks, with cancel giving false and
     * confirm giving true. The dialog is built on the UI thread, so callers may suspend from any
     * thread.
     */
    private suspend fun showConfirmationDialog(action: GroupDetailView.GroupAction, groupMember: GroupMember? = null): Boolean {
        return suspendCoroutine { continuation ->
            onUiThread {
                Dialogs.confirmation(
                    context = this,
                    title = confirmationTitle(action),
                    message = confirmationMessage(action, groupMember),
                    negativeText = getString(R.string.cancel),
                    positiveText = negativeButtonTitle(action),
                    onNegative = { continuation.resume(false) },
                    onPositive = { continuation.resume(true) }
                ).show()
            }
        }
    }

    /**
     * This text labels the confirming button, which is passed to the dialog as positiveText.
     */
    private fun negativeButtonTitle(action: GroupDetailView.GroupAction): String {
        return when (action) {
            GroupDetailView.GroupAction.DELETE_GROUP -> getString(R.string.delete_group)
            GroupDetailView.GroupAction.LEAVE_GROUP -> getString(R.string.leave_group)
            GroupDetailView.GroupAction.DENY_ACCESS -> getString(R.string.deny)
        }
    }

    /**
     * The leave message includes the group name, and the deny message includes the member's first
     * and last name. Both can be null when group or member is null.
     */
    private fun confirmationMessage(action: GroupDetailView.GroupAction, groupMember: GroupMember?): String {
        return when (action) {
            GroupDetailView.GroupAction.DELETE_GROUP -> getString(R.string.delete_group_message)
            GroupDetailView.GroupAction.LEAVE_GROUP -> getString(R.string.leave_group_message, group?.name)
            GroupDetailView.GroupAction.DENY_ACCESS -> getString(R.string.user_requests_access_deny_confirmation, groupMember?.firstName, groupMember?.lastName)
        }
    }

    /**
     * Leaving a group shows no title, and the other two actions share the same title.
     */
    private fun confirmationTitle(action: GroupDetailView.GroupAction): String? {
        return when (action) {
            GroupDetailView.GroupAction.DELETE_GROUP -> getString(R.string.are_you_sure)
            GroupDetailView.GroupAction.LEAVE_GROUP -> null
            GroupDetailView.GroupAction.DENY_ACCESS -> getString(R.string.are_you_sure)
        }
    }

    /**
     * Does nothing when no group is loaded. Otherwise the reused sheet is refreshed with the
     * current group's name, thumbnail, share URL and target groups before it is shown.
     */
    private fun showShareSheet() {
        val group = group ?: return
        shareSheet.apply {
            setDescription(group.name)
            setThumbnailKey(group.image?.thumbnailKey)
            setGroups(dataSource.groupsToShareIn())
            setShareUrl(dataSource.shareGroupUrl(group._id))
            // Passes both the chosen target group and the group being shared to the delegate.
            setOnShareInGroupSelected { groupToShareIn ->
                this@GroupDetailViewImpl.delegate.onShareGroupInGroupClicked(groupToShareIn, group)
            }
        }.show()
    }
}
