/*
 * Declares the screen contract that `ShareController` drives. It exposes the share link's query
 * values and four navigation actions. The view holds the controller as its `dataSource` and
 * `delegate`, which are empty marker interfaces here. The detail-page navigation methods take a
 * handler that sets up the next screen's controller before that screen is shown.
 */
package app.quanonex.church.share

import app.quanonex.church.donkey.DonkeyView

interface ShareView : DonkeyView {

	/* ==================================================================== */
	/* region ----- Mandatory properties ----------------------------------------*/

	var dataSource: DataSource
	/**
	 * Both properties are assigned by the controller when it is constructed.
	 */
	var delegate: Delegate

	/* endregion ----- Mandatory properties ---------------------------------- */
	/* ==================================================================== */

	/* region ----- Properties -------------------------------------------- */

	val groupId: String?
	val postId: String?
	val discover: String?

	/* endregion ----- Properties ---------------------------------------- */
	/* ==================================================================== */

	/* region ----- Internal API ------------------------------------------ */

	fun navigateBack()
	/**
	 * The handler gets the target's controller typed as `Any`, and the caller casts it to the
	 * expected controller type.
	 */
	fun navigateToGroupDetailPage(controllerPreparationHandler: (Any) -> Unit)
	fun navigateToPostDetailPage(controllerPreparationHandler: (Any) -> Unit)
	/**
	 * Takes no handler, because the discover page needs no prepared state.
	 */
	fun navigateToDiscoverPage()

	/* endregion ----- Internal API --------------------------------------- */
	/* ==================================================================== */

	/* ==================================================================== */
	/* region ----- DataSources ------------------------------------------- */

	interface DataSource

	/* endregion ----- DataSources ----------------------------------------- */
	/* ==================================================================== */

	/* ==================================================================== */
	/* region ----- Delegates --------------------------------------------- */

	interface Delegate

	/* endregion ----- Delegates ------------------------------------------ */
	/* ==================================================================== */

}
