/*
 * Activity screen where the user types a password, in a passive-view style: every input (typing,
 * the keyboard action, the continue button, back, the toolbar home button, the forgot-password
 * link) is sent to `delegate`, and every redraw reads its state from `dataSource`. The navigation
 * methods are called back by the delegate, and `updateUI` re-reads the loading, continue and
 * forgot-password state each time it runs. Both `delegate` and `dataSource` must be assigned
 * before `onCreate` finishes, because `onCreate` ends with a call to `updateUI`.
 */
package app.quanonex.church.signin.enterpassword

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.widget.ClickableLink
import app.quanonex.church.common.extension.widget.makeClickable
import app.quanonex.church.common.extension.widget.makeDisabled
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailViewImpl
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl

import com.google.android.material.floatingactionbutton.FloatingActionButton

class EnterPasswordViewImpl : DonkeyBaseActivity(R.layout.view_enter_password), EnterPasswordView {

    // EnterPasswordView

    override lateinit var delegate: EnterPasswordView.Delegate
    /**
     * Read by `updateUI(false)` at the end of `onCreate`, so it must already be set by then or the
     * `lateinit` access throws.
     */
    override lateinit var dataSource: EnterPasswordView.DataSource

    /**
     * Snackbars are anchored to the continue button, so they appear above it rather than covering
     * it.
     */
    override fun getSnackBarAnchor(): View = findViewById<FloatingActionButton>(R.id.enterPasswordContinueButton)

    override fun navigateBack() = finish(PopActivityTransition)

    override fun navigateToConfirmTwoStepsVerificationPage(controllerPreparationHandler: (Any) -> Unit) {
        // The handler is passed on so the caller can configure the next screen's controller before
        // it is shown.
        startActivity(ConfirmTwoStepsVerificationViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToCreateProfilePage() {
        startActivity(CreateProfileViewImpl::class, transition = PushActivityTransition)
    }

    override fun navigateToForgotPasswordEmailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ForgotPasswordEmailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToMainPage() {
        hideKeyboard()
        // `NEW_TASK` together with `CLEAR_TASK` wipes the sign-in screens from the back stack, so
        // pressing back on the main page cannot return here.
        startActivity(MainViewImpl::class, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, ModalPushActivityTransition)
    }

    override fun updateUI(animated: Boolean) {
        // Animate
        if (animated) {
            // The forgot-password text is restyled on every update, and it is left out of the
            // animation so that change is not animated.
            val transition = ParallelAutoTransition().excludeTarget(findViewById<TextView>(R.id.forgotPasswordTextView), true)
            beginDelayedTransition(transition)
        }

        // Loading indicator
        val loadingIndicator = findViewById<ProgressBar>(R.id.enterPasswordActivityIndicator)
        // `GONE` rather than `INVISIBLE`, so the hidden indicator takes no space in the layout.
        loadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE

        // Buttons
        findViewById<FloatingActionButton>(R.id.enterPasswordContinueButton).isEnabled = canContinue

        // Forgot password
        toggleForgotPasswordTextView()
    }

    // DonkeyBaseActivity

    override fun onCreate() {
        super.onCreate()

        // Init
        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.enter_password_title))
        // Each text change goes to the delegate, which is expected to update its state and ask for
        // a redraw.
        findViewById<TextField>(R.id.passwordTextField).onTextChangedListener = { delegate.onPasswordChanged(it) }
        // The keyboard's editor action does the same thing as tapping the continue button.
        findViewById<TextField>(R.id.passwordTextField).onEditorActionListener = { _, _ -> delegate.onContinueButtonClicked() }

        // Keyboard
        findViewById<TextField>(R.id.passwordTextField).requestFocusAndShowKeyboard()

        // On click listeners
        findViewById<FloatingActionButton>(R.id.enterPasswordContinueButton).setOnClickListener { delegate.onContinueButtonClicked() }

        // Update UI
        updateUI(false)
    }

    /**
     * Back is not handled here; the delegate decides, and it leaves by calling `navigateBack`.
     */
    override fun onBackPressed() = delegate.onBackButtonClicked()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
        }
        // The super result is still returned after home is handled, so the base class sees every
        // item.
        return super.onOptionsItemSelected(item)
    }

    // Functions

    private fun toggleForgotPasswordTextView() {
        // Switches the same text view between an active link and a greyed-out, disabled version of
        // the link text.
        if (canSendForgotPasswordEmail) {
            findViewById<TextView>(R.id.forgotPasswordTextView).makeClickable(forgotPasswordLink)
        } else {
            findViewById<TextView>(R.id.forgotPasswordTextView).makeDisabled(arrayOf(forgotPasswordLink.text), color(R.color.grey_2))
        }
    }

    // Private properties

    private val canContinue get() = dataSource.canContinue()
    /**
     * These getters ask `dataSource` on every read, so each `updateUI` call shows the current
     * values.
     */
    private val canSendForgotPasswordEmail get() = dataSource.canSendForgotPasswordEmail()
    private val isLoading get() = dataSource.isLoading()

    /**
     * Built lazily on first use, once resources are available; the click lambda reads `delegate`
     * only when the link is tapped.
     */
    private val forgotPasswordLink by lazy { ClickableLink(getString(R.string.forgot_password_link)) { delegate.onForgotPasswordButtonClicked() } }
}
