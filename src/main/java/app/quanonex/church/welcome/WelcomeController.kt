package app.quanonex.church.welcome

import android.content.res.Resources
import app.quanonex.church.R
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.webview.WebViewController

class WelcomeController(
    private val view: WelcomeView,
    private val resources: Resources,
    private val sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), WelcomeView.DataSource, WelcomeView.Delegate {

    /**
     * Flag which indicates whether the account is confirmed. If account is confirmed, display an information message
     */
    var hasConfirmedAccount: Boolean = false

    /**
     * Checks if user is signed in
     */
    private val isSignedIn: Boolean
        get() = sessionRepository.isSignedIn

    /**
     * WelcomeViewImpl declares dataSource and delegate as lateinit, so reading them before this
     * block runs throws.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    /**
     * The continue button has been clicked by user
     */
    override fun onContinueButtonClicked() {
        view.navigateToEnterEmailPage()
    }

    /**
     * The terms and conditions link has been clicked by user
     */
    override fun onTermsAndConditionsClicked() {
        // The handler receives Any, so this cast throws if the view passes anything other than a
        // WebViewController.
        view.navigateToWebPage { controller ->
            val webViewController = controller as WebViewController
            webViewController.pageTitle = resources.getString(R.string.link_terms_and_conditions)
            webViewController.pageUrl = resources.getString(R.string.terms_and_conditions_url)
        }
    }

    /**
     * The view has been created
     */
    override fun onViewCreate() {
        super.onViewCreate()

        // If user is signed in, navigate directly to the main page
        if (isSignedIn) {
            // A signed-in user skips the welcome page entirely and never sees the confirmation
            // message below.
            view.navigateToMainPage()
        }
        else {
            // User is not signed in. Show additional messages
            if (hasConfirmedAccount) {
                // hasConfirmedAccount is only read here, so it must be set before onViewCreate
                // runs to have any effect.
                view.notifyInformationMessage(InformationMessageType.ACCOUNT_CONFIRMED)
            }
        }
    }
}
