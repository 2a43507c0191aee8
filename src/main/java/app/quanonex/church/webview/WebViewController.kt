/*
 * Drives a WebView screen by registering itself as the view's data source and delegate, serving
 * the stored page title, address and modal flag, and answering back presses by navigating back.
 * The title and address live in its fields and are written to and read from the saved state bundle
 * under fixed keys, so they survive recreation. When the view is created with neither value set,
 * it leaves the screen at once.
 */
package app.quanonex.church.webview

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.SessionRepositorySubject

class WebViewController(
        val view: WebView,
        val fileRepository: FileRepository,
        sessionRepositorySubject: SessionRepositorySubject) : DonkeyController(view, sessionRepositorySubject), WebView.DataSource, WebView.Delegate {

    var closeAsModal: Boolean = false
    var pageTitle: String? = null
    var pageUrl: String? = null

    /**
     * Runs at construction, so the view has its data source and delegate from then on.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    override fun isModal(): Boolean = closeAsModal

    override fun onBackButtonClicked() = view.navigateBack()

    override fun onViewCreate() {
        super.onViewCreate()

        // Leaves only when both are null; with just one of them set, the screen stays.
        if (pageTitle == null && pageUrl == null) {
            view.navigateBack()
        }
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        // Either value may be absent from the saved state
        val bundle = savedState.bundle
        // A missing key leaves the field null.
        pageTitle = (if (bundle.containsKey("pageTitle")) bundle.get("pageTitle") as String else null)
        pageUrl = (if (bundle.containsKey("pageUrl")) bundle.get("pageUrl") as String else null)
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        val pageTitle = this.pageTitle
        val bundle = state.bundle
        // Removing the key on null lets onViewRestore see it as absent and restore null.
        if (pageTitle == null) {
            bundle.remove("pageTitle")
        } else {
            bundle.putCharSequence("pageTitle", pageTitle)
        }
        val pageUrl = this.pageUrl
        if (pageUrl == null) {
            bundle.remove("pageUrl")
        } else {
            bundle.putCharSequence("pageUrl", pageUrl)
        }
    }

    override fun pageTitle(): String? = pageTitle

    override fun pageUrl(): String? = pageUrl
}
