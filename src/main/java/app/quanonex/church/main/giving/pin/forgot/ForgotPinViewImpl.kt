/*
 * Runs the screen where the user types text into a field to continue changing the PIN; user
 * actions go out to `delegate`, and all screen state is read back from `dataSource`. Both
 * properties are lateinit and must be assigned before `onCreate` runs, since `onCreate` wires
 * listeners to `delegate` and calls `updateUI`, which reads `dataSource`. Each navigation method
 * opens the next activity and passes along a handler that prepares that screen's controller.
 */
package app.quanonex.church.main.giving.pin.forgot

import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.widget.ClickableLink
import app.quanonex.church.common.extension.widget.makeClickable
import app.quanonex.church.common.extension.widget.makeDisabled
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.pin.PinViewImpl
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailViewImpl
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl

import com.google.android.material.floatingactionbutton.FloatingActionButton

class ForgotPinViewImpl :  DonkeyBaseActivity(R.layout.view_forgot_pin), ForgotPinView {

    /**
     * Built once, on first use. Both branches of `toggleForgotPasswordLink` use this same
     * instance, so the disabled state greys out exactly the text that the clickable state links.
     */
    private val forgotPasswordLink by lazy {
        ClickableLink(
            getString(R.string.forgot_password_link),
            { delegate.onForgotPasswordButtonClicked() }
        )
    }

    // region - ForgotPinView

    override lateinit var dataSource: ForgotPinView.DataSource
    /**
     * Reading either lateinit property before it is assigned throws
     * `UninitializedPropertyAccessException`, and `onCreate` reads both.
     */
    override lateinit var delegate: ForgotPinView.Delegate

    override fun getSnackBarAnchor(): View? = continueButton

    override fun navigateBack() = finish(PopActivityTransition)

    override fun navigateToConfirmTwoStepsVerificationPage(controllerPreparationHandler: (Any) -> Unit) {
        // The two-step verification page uses a plain push transition, while the forgot-password
        // email page uses a modal push.
        startActivity(ConfirmTwoStepsVerificationViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToForgotPasswordEmailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ForgotPasswordEmailViewImpl::class, controllerPreparationHandler, ModalPushActivityTransition)
    }

    override fun navigateToPinPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(PinViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    /**
     * The system back press is handed to the delegate instead of finishing the activity directly;
     * the screen closes only if the delegate calls `navigateBack`.
     */
    override fun onBackPressed() = delegate.onBackButtonClicked()

    override fun onCreate() {
        // The text-change listener is attached before focus is requested, and the first `updateUI`
        // is not animated, so the screen opens already in its correct state.
        super.onCreate()
        
        // Setup toolbar
        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.pin_change))

        // Setup password text field
        passwordTextField.onTextChangedListener = delegate::onPasswordChanged

        // Focus text field
        passwordTextField.requestFocusAndShowKeyboard()

        // Setup continue button
        continueButton.setOnClickListener { delegate.onContinueButtonClicked() }

        // Update UI
        updateUI(animated = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar button
        if (item.itemId == android.R.id.home) {
            // The delegate is told about the toolbar home tap, but the item is still passed to the
            // superclass, and its result is returned.
            delegate.onBackButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        // Starting the transition before the property changes animates the loading indicator, the
        // button enablement and the link state together.
        if (animated) beginDelayedTransition(ParallelAutoTransition())
        activityIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        continueButton.isEnabled = canContinue
        toggleForgotPasswordLink()
    }

    // endregion

    private val canContinue get() = dataSource.canContinue()
    private val canSendForgotPasswordEmail get() = dataSource.canSendForgotPasswordEmail()
    /**
     * These view getters call `findViewById` on every access rather than caching the result.
     */
    private val activityIndicator: ProgressBar get() = findViewById(R.id.forgotPinActivityIndicator)
    private val continueButton: FloatingActionButton get() = findViewById(R.id.forgotPinContinueButton)
    private val forgotPasswordTextView: TextView get() = findViewById(R.id.forgotPinForgotPasswordTextView)
    private val isLoading get() = dataSource.isLoading()
    private val passwordTextField: TextField get() = findViewById(R.id.forgotPinPasswordTextField)

    private fun toggleForgotPasswordLink() {
        if (canSendForgotPasswordEmail) {
            forgotPasswordTextView.makeClickable(forgotPasswordLink)
        } else {
            // When the email cannot be sent, the link text is shown in `grey_2` and is not
            // clickable.
            forgotPasswordTextView.makeDisabled(arrayOf(forgotPasswordLink.text), color(R.color.grey_2))
        }
    }
}
