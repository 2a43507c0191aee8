package app.quanonex.church.welcome

import android.view.View
import android.widget.TextView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.widget.ClickableLink
import app.quanonex.church.common.extension.widget.makeClickable
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.signin.enteremail.EnterEmailViewImpl
import app.quanonex.church.webview.WebViewImpl
import com.google.android.material.button.MaterialButton

class WelcomeViewImpl : DonkeyBaseActivity(R.layout.view_welcome), WelcomeView {

    override lateinit var dataSource: WelcomeView.DataSource
    override lateinit var delegate: WelcomeView.Delegate

    /**
     * Looked up on each access, so it returns null until the layout contains the button.
     */
    override fun getSnackBarAnchor(): View? =
        findViewById<MaterialButton>(R.id.continueButton)

    /**
     * Lazy, so getString runs only on first use in onCreate. The lambda reads delegate at click
     * time, not when the link is built.
     */
    private val termsAndConditionsLink: ClickableLink by lazy {
        ClickableLink(getString(R.string.link_terms_and_conditions)) { delegate.onTermsAndConditionsClicked() }
    }

    /**
     * Navigate the user to the enter email page
     */
    override fun navigateToEnterEmailPage() {
        // The welcome page is not finished here, so Back from the email page returns to it.
        startActivity(EnterEmailViewImpl::class)
    }

    /**
     * Navigate the user to the main page
     */
    override fun navigateToMainPage() {
        startActivity(MainViewImpl::class)
        // Finishing removes the welcome page from the back stack, so pressing Back on the main
        // page does not return here.
        finish()
    }

    /**
     * Navigate to the web page
     *
     * @param controllerPreparationHandler Handler which is called so the web view controller can be prepared before it is navigated to
     */
    override fun navigateToWebPage(controllerPreparationHandler: (controller: Any) -> Unit) {
        // The handler is passed on so the web view's controller gets its title and URL before the
        // page is shown.
        startActivity(WebViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    /**
     * The view has been created
     */
    override fun onCreate() {
        super.onCreate()

        // 'Continue' button
        findViewById<MaterialButton>(R.id.continueButton).setOnClickListener { delegate.onContinueButtonClicked() }

        // 'Terms and conditions' link
        findViewById<TextView>(R.id.termsAndConditionsTextView).apply {
            makeClickable(termsAndConditionsLink)
        }

        // The first render uses no transition.
        updateUI(false)
    }

    /**
     * Update the UI
     *
     * @param animated Whether changes to UI are animated
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            beginDelayedTransition(ParallelAutoTransition())
        }
    }

}
