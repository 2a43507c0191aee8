/*
 * Implements the share screen as an Activity with no visible state of its own. It reads the link
 * parameters from the launching intent's data URI. Every forward navigation starts the target with
 * a modal push transition and then finishes this Activity, so the share screen does not stay on
 * the back stack.
 */
package app.quanonex.church.share

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.discover.DiscoverViewImpl
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.post.detail.PostDetailViewImpl

class ShareViewImpl : DonkeyBaseActivity(R.layout.view_share), ShareView {

	/* ==================================================================== */
	/* region ----- Mandatory properties ----------------------------------------*/

	override lateinit var dataSource: ShareView.DataSource
	/**
	 * lateinit: reading it before the controller assigns it throws.
	 */
	override lateinit var delegate: ShareView.Delegate

	/* endregion ----- Mandatory properties ---------------------------------- */
	/* ==================================================================== */

	/* region ----- Properties -------------------------------------------- */

	override val groupId get() = intent?.data?.getQueryParameter("groupId")
	/**
	 * Returns null when the intent has no data URI or the parameter is absent, which the
	 * controller treats as "not given".
	 */
	override val postId get() = intent?.data?.getQueryParameter("postId")
	override val discover get() = intent?.data?.getQueryParameter("discover")

	/* endregion ----- Properties ---------------------------------------- */
	/* ==================================================================== */

	/* region ----- Lifecycle helpers ------------------------------------- */

	override fun onCreate() {
		super.onCreate()
		// `updateUI` has an empty body, so this call draws nothing.
		updateUI(false)
	}

	/* endregion ----- Lifecycle helpers --------------------------------- */
	/* ==================================================================== */

	/* region ----- Internal API ------------------------------------------ */

	override fun updateUI(animated: Boolean) {
	}

	override fun navigateBack() {
		finish()
	}

	override fun navigateToGroupDetailPage(controllerPreparationHandler: (Any) -> Unit) {
		// Passes the controller-preparation handler along with the target class, then closes this
		// screen.
		startActivity(GroupDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
		finish()
	}

	override fun navigateToPostDetailPage(controllerPreparationHandler: (Any) -> Unit) {
		startActivity(PostDetailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
		finish()
	}

	override fun navigateToDiscoverPage() {
		// Starts the discover page with only a transition, since there is no controller to
		// prepare.
		startActivity(DiscoverViewImpl::class, transition = ModalPushActivityTransition)
		finish()
	}

	/* endregion ----- Internal API --------------------------------------- */
	/* ==================================================================== */
}
