/*
 * Routes an incoming share link to the right screen. When the view is created, it reads the group
 * id, post id and discover value and picks one of four targets: the discover page, going back,
 * group detail or post detail. The group is looked up in the repository's cached list, or loaded
 * on the IO dispatcher when it is not there. If the main page does not exist yet, the target is
 * saved in `deepLinkRepository.deepLink` and the main page is started in a new task instead of
 * opening the target directly. The currently selected "My Church" group in `groupRepository` is
 * also updated along the way.
 */
package app.quanonex.church.share

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.ShareDiscoverGroups
import app.quanonex.church.deeplink.ShareGroup
import app.quanonex.church.deeplink.SharePost
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.model.Group
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isHome
import app.quanonex.church.post.detail.PostDetailController
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.SessionRepositorySubject
import kotlinx.coroutines.Dispatchers

/**
 * Acts as both data source and delegate of its own view, and wires itself in during construction.
 */
class ShareController(
	private val view: ShareView,
	private val groupRepository: GroupRepository,
	private val deepLinkRepository: DeepLinkRepository,
	sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    ShareView.DataSource, ShareView.Delegate {

	/* ==================================================================== */
	/* region ----- Private properties ------------------------------------ */

	private val activeTab get() = deepLinkRepository.activeTab

	/* endregion ----- Private properties -------------------------------- */
	/* ==================================================================== */

	/* region ----- Lifecycle helpers ------------------------------------- */

	init {
		// Set in the constructor because the view keeps these as lateinit, so they must be
		// assigned before the view reads them.
		view.dataSource = this
		view.delegate = this
	}

	/* endregion ----- Lifecycle helpers --------------------------------- */
	/* ==================================================================== */

	/* region ----- Internal API ------------------------------------------ */

	override fun onViewCreate() {
		super.onViewCreate()
		val groupId = view.groupId
		val postId = view.postId
		val discover = view.discover

		// Only groups already held by the repository match here; a miss (null) leads to a network
		// load below rather than a failure.
		val group = groupRepository.groupsWithoutMyChurch.firstOrNull { it._id == groupId }

		when {
			// The discover check comes first, so a link like `?discover=groups&groupId=g1` opens
			// the discover page and ignores the group.
			discover == "groups" -> navigateToShareDiscoverGroupPage()
			// A link without a group id has nothing to show, so it just leaves this screen.
			groupId == null -> navigateBack()
			// `groupId` is smart-cast to non-null here because the previous branch handled null.
			group == null -> loadGroupAndNavigateToNextPage(groupId, postId)
			else -> navigateToNextPage(group, postId)
		}
	}

	/* endregion ----- Internal API ------------------------------------------ */
	/* ==================================================================== */

	/* region ----- Private API ------------------------------------------- */

	private fun navigateBack() {
		// If the main page already exists, finishing this screen returns to it; otherwise the main
		// page has to be started fresh.
		if (view.isMainPageCreated())
			view.navigateBack()
		else
			navigateToMainPage()
	}

	private fun navigateToGroupDetailPage(group: Group, postId: String?) {
		// The deep link is recorded on every path, including when the detail page is opened
		// directly below.
		deepLinkRepository.deepLink = if (postId == null) ShareGroup(group) else SharePost(group, postId)

		if (!view.isMainPageCreated()) {
			// Approved members get the group preselected so the main page can show it.
			if (group.isApprovedMember()) groupRepository.selectedMyChurchGroupId = group._id
			navigateToMainPage()
			return
		}

		// Example: an approved member on the active My Church tab, with no post id, just has the
		// group selected and is sent to the main page instead of a detail page.
		if (group.isApprovedMember() && activeTab == MainView.Tab.MY_CHURCH && view.isMainPageActive()) {
			groupRepository.selectedMyChurchGroupId = group._id
			if (postId == null) {
				navigateToMainPage()
				return
			}
		}

		// The handler receives the new screen's controller and fills it in before that screen uses
		// it.
		view.navigateToGroupDetailPage {
			val controller = it as GroupDetailController
			controller.postId = postId
			controller.group = group
			// Only a group-only link (no post) allows jumping to the group on the timeline.
			controller.canGoToGroupOnTimeline = postId == null
		}
	}

	private fun navigateToMainPage(tab: MainView.Tab? = null) {
		// With no tab given, the main page gets no parameters.
		val parameters = if (tab != null) MainParameters(activeTab = tab) else null

		view.navigateToMainPage(
				parameters = parameters,
				transactionType = TransactionType.NONE,
				intentFlagType = if (view.isMainPageCreated()) IntentFlagType.CLEAR_TOP
				else IntentFlagType.CLEAR_TASK_CREATE_NEW_TASK
		)
	}

	private fun navigateToNextPage(group: Group, postId: String?) {
		when {
			// A home group without a post gets no detail page.
			group.isHome() && postId == null -> navigateBack()
			// Non-members with a post id fall through to group detail, which receives the post id.
			group.isApprovedMember() && postId != null -> navigateToPostDetailPage(group, postId)
			else -> navigateToGroupDetailPage(group, postId)
		}
	}

	private fun navigateToPostDetailPage(group: Group, postId: String) {

		if (view.isMainPageCreated()) {
			// The group is kept selected only when My Church is the visible tab; otherwise the
			// selection is cleared to null.
			groupRepository.selectedMyChurchGroupId =
				if (activeTab == MainView.Tab.MY_CHURCH && view.isMainPageActive()) {
					group._id
				}
				else null

			view.navigateToPostDetailPage {
				val controller = it as PostDetailController
				controller.group = group
				controller.postId = postId
				controller.presentAsDetail = false
			}
		}
		else {
			// With no main page yet, the post is stored as a deep link and the main page opens on
			// the My Church tab.
			groupRepository.selectedMyChurchGroupId = group._id
			deepLinkRepository.deepLink = SharePost(group, postId)
			navigateToMainPage(tab = MainView.Tab.MY_CHURCH)
		}
	}

	private fun navigateToShareDiscoverGroupPage() {
		if (view.isMainPageCreated()) {
			view.navigateToDiscoverPage()
		}
		else {
			deepLinkRepository.deepLink = ShareDiscoverGroups
			navigateToMainPage()
		}
	}

	private fun loadGroupAndNavigateToNextPage(groupId: String, postId: String?) {
		// Loading runs off the main thread; any exception from loading or navigating falls back to
		// `navigateBack`.
		launchWithSupervisorScope(Dispatchers.IO) {
			try {
				val group = groupRepository.getGroup(groupId)
				navigateToNextPage(group, postId)
			}
			catch (e: Exception) {
				navigateBack()
			}
		}
	}

	/* endregion ----- Private API ------------------------------------------ */
	/* ==================================================================== */

}
