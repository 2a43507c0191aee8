/*
 * Runs the screen where the user types the confirmation code for two-step verification, in either
 * sign-in or enable mode. Every piece of state is read fresh from dataSource through getters, and
 * every user action is passed to delegate, so the activity keeps no state of its own apart from
 * the two menu items. Both lateinit properties must be assigned before onCreate runs, because
 * onCreate reads the mode from dataSource straight away. After the delegate changes its state, it
 * calls updateUI to re-apply enablement, visibility, the send-again prompt and the code error.
 */
package app.quanonex.church.twostepsverification.confirm

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.core.isNotNullOrEmpty
import app.quanonex.church.common.extension.widget.ClickableLink
import app.quanonex.church.common.extension.widget.makeBold
import app.quanonex.church.common.extension.widget.makeClickable
import app.quanonex.church.common.extension.widget.makeDisabled
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.pin.PinViewImpl
import app.quanonex.church.twostepsverification.enabled.TwoStepsVerificationEnabledViewImpl

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Implements the [ConfirmTwoStepsVerificationView].
 *
 */
class ConfirmTwoStepsVerificationViewImpl : DonkeyBaseActivity(R.layout.view_confirm_two_steps_verification_sign_in), ConfirmTwoStepsVerificationView {

    //-----------------------------------------------
    // region Public Properties
    //-----------------------------------------------

    override lateinit var delegate: ConfirmTwoStepsVerificationView.Delegate

    /**
     * Consulted on every property read below; nothing is cached, so each updateUI reflects the
     * current answers.
     */
    override lateinit var dataSource: ConfirmTwoStepsVerificationView.DataSource

    // endregion

    //-----------------------------------------------------
    // region Private Properties
    //-----------------------------------------------------

    private val activityIndicator: ProgressBar?
        get() = findViewById(R.id.confirmTwoStepsVerificationActivityIndicator)

    /**
     * Null until onCreateOptionsMenu inflates the menu, which happens only in ENABLE mode; the ?.
     * calls in updateUI do nothing while it is null.
     */
    private var activityIndicatorMenuItem: MenuItem? = null

    private val canContinue get() = dataSource.canContinue()

    private val canResendConfirmationCode get() = dataSource.canResendConfirmationCode()

    private val confirmTwoStepsVerificationCodeTextField: TextField
        get() = findViewById(R.id.confirmTwoStepsVerificationCodeTextField)

    private val confirmTwoStepsVerificationMessageTextView: TextView
        get() = findViewById(R.id.confirmTwoStepsVerificationMessageTextView)

    private val confirmTwoStepsVerificationSendAgainTextView: TextView
        get() = findViewById(R.id.confirmTwoStepsVerificationSendAgainTextView)

    /**
     * Nullable because the installed layout may not contain this view; the getter looks it up
     * again on each access, so it follows whichever layout setContentView installed.
     */
    private val finishButton: FloatingActionButton?
        get() = findViewById(R.id.confirmTwoStepsVerificationFinishButton)

    private var finishMenuItem: MenuItem? = null

    private val isExpiredConfirmationCode get() = dataSource.isExpiredConfirmationCode()

    private val isLoading get() = dataSource.isLoading()

    private val isUnknownConfirmationCode get() = dataSource.isUnknownConfirmationCode()

    private val isValidConfirmationCode get() = dataSource.isValidConfirmationCode()

    private val phoneNumber get() = dataSource.phoneNumber()

    /**
     * The lazy initialiser defers getString until the link is first used, from updateUI, and then
     * reuses the same instance on every refresh.
     */
    private val sendConfirmationCodeAgainLink by lazy {
        ClickableLink(this.getString(R.string.link_send_again)) {
            delegate.onSendConfirmationCodeAgainButtonClicked()
        }
    }

    private val twoStepsVerificationType get() = dataSource.twoStepsVerificationType()

    // endregion

    //-----------------------------------------------------
    // region BaseActivity
    //-----------------------------------------------------

    override fun onBackPressed() {
        // Does not call super, so pressing back never finishes the activity directly; the delegate
        // decides, and navigateBack is what closes the screen.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // Replaces the layout given to the constructor with the one matching the mode; the
        // findViewById getters above resolve against this layout.
        setContentView(when (twoStepsVerificationType) {
            TwoStepsVerificationType.SIGN_IN -> R.layout.view_confirm_two_steps_verification_sign_in
            TwoStepsVerificationType.ENABLE -> R.layout.view_confirm_two_steps_verification_enable
        })

        val title = getString(when (twoStepsVerificationType) {
            TwoStepsVerificationType.SIGN_IN -> R.string.two_steps_verification
            TwoStepsVerificationType.ENABLE -> R.string.confirm_number
        })

        initialiseToolbar(R.drawable.ic_arrow_back, title)

        // Swaps each asterisk for a bullet, so "+44*****123" is displayed as "+44•••••123".
        val maskedPhoneNumber = phoneNumber.replace("*", "•")

        confirmTwoStepsVerificationMessageTextView.text = when (twoStepsVerificationType) {
            TwoStepsVerificationType.SIGN_IN -> {
                getString(R.string.confirm_sign_in_message, maskedPhoneNumber)
            }
            TwoStepsVerificationType.ENABLE -> {
                getString(R.string.confirm_two_steps_verification_message, maskedPhoneNumber)
            }
        }

        // Uses the masked string so that the text to be bolded matches the text actually placed in
        // the message.
        confirmTwoStepsVerificationMessageTextView.makeBold(maskedPhoneNumber)

        confirmTwoStepsVerificationCodeTextField.onTextChangedListener = delegate::onConfirmationCodeChanged

        confirmTwoStepsVerificationCodeTextField.onEditorActionListener = { _, _ ->
            delegate.onFinishButtonClicked()
        }

        // Registers the format check below as the callback; that check can set an error but never
        // clears one.
        confirmTwoStepsVerificationCodeTextField.setOnErrorMessageDebouncedListener(
            this,
            ::updateConfirmationCodeErrorMessageIfNeeded
        )

        confirmTwoStepsVerificationCodeTextField.requestFocusAndShowKeyboard()

        finishButton?.setOnClickListener { delegate.onFinishButtonClicked() }

        // Draws the initial state without a transition; the menu items may still be null at this
        // point.
        updateUI(animate = false)
    }

    // endregion

    //-----------------------------------------------------
    // region AppCompatActivity
    //-----------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // In SIGN_IN mode no menu is inflated, so finishMenuItem and activityIndicatorMenuItem
        // stay null and only the layout's finish button and indicator are driven.
        if (twoStepsVerificationType == TwoStepsVerificationType.SIGN_IN) {
            return true
        }

        menuInflater.inflate(R.menu.menu_confirm_two_steps_verification, menu)

        finishMenuItem = menu.findItem(R.id.confirmTwoStepsVerificationFinishMenuItem)

        activityIndicatorMenuItem = menu.findItem(R.id.confirmTwoStepsVerificationActivityIndicatorMenuItem)

        activityIndicatorMenuItem?.setActionView(R.layout.menu_activity_indicator)

        // Runs again so the newly found menu items get their enabled and visible state
        // immediately.
        updateUI(animate = false)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's home arrow is routed to the same delegate call as the system back
            // button.
            android.R.id.home -> delegate.onBackButtonClicked()

            R.id.confirmTwoStepsVerificationFinishMenuItem -> delegate.onFinishButtonClicked()
        }

        return super.onOptionsItemSelected(item)
    }

    // endregion

    //-----------------------------------------------------
    // region View
    //-----------------------------------------------------

    override fun updateUI(animate: Boolean) {
        if (animate) {
            beginDelayedTransition(ParallelAutoTransition())
        }

        // canContinue drives both finish controls, whichever of them exist. isLoading swaps the
        // finish item for the spinner item; for example, while loading is true, the finish item is
        // hidden, the spinner item is shown and the layout indicator is VISIBLE.
        finishMenuItem?.isEnabled = canContinue

        finishMenuItem?.isVisible = !isLoading

        activityIndicatorMenuItem?.isVisible = isLoading

        finishButton?.isEnabled = canContinue

        activityIndicator?.visibility = if (isLoading) View.VISIBLE else View.GONE

        toggleSendConfirmCodeAgainLink()

        // Runs last and always assigns the error, either the expired message, the unknown message
        // or null, so any format error set earlier is replaced on each refresh.
        updateConfirmationCodeErrorMessageFromBackendIfNeeded()
    }

    // endregion

    //-----------------------------------------------------
    // region Navigation
    //-----------------------------------------------------

    override fun navigateBack() {
        // The only place in this class that finishes the activity.
        finish(PopActivityTransition)
    }

    override fun navigateToPinPage(controllerPreparationHandler: (Any) -> Unit) {
        // Passes the caller's handler through unchanged so that the delegate can prepare the PIN
        // page's controller.
        startActivity(PinViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToTwoStepsVerificationEnabledPage() {
        startActivity(TwoStepsVerificationEnabledViewImpl::class, transition = PushActivityTransition)
    }

    // endregion

    //-----------------------------------------------------
    // region Utils
    //-----------------------------------------------------

    override fun getSnackBarAnchor(): View? = finishButton

    private fun toggleSendConfirmCodeAgainLink() {
        // An expired code gets the expired question followed by a space and the send-again text;
        // otherwise the prompt is only the nothing-received question.
        val sendAgainPromptText = if (isExpiredConfirmationCode) {
            getString(R.string.expired_code_question) + " " + getString(R.string.send_again)
        } else {
            getString(R.string.nothing_received_question)
        }
        confirmTwoStepsVerificationSendAgainTextView.text = sendAgainPromptText

        // Both branches pass the same link text, so the clickable styling and the grey disabled
        // styling target the same words.
        if (canResendConfirmationCode) {
            confirmTwoStepsVerificationSendAgainTextView.makeClickable(sendConfirmationCodeAgainLink)
        } else {
            confirmTwoStepsVerificationSendAgainTextView.makeDisabled(
                arrayOf(sendConfirmationCodeAgainLink.text),
                color(R.color.grey_2)
            )
        }
    }

    private fun updateConfirmationCodeErrorMessageFromBackendIfNeeded() {
        when {
            // Expired is checked before unknown, so if both flags are true, only the expired
            // message is shown.
            isExpiredConfirmationCode -> {
                confirmTwoStepsVerificationCodeTextField.error = getString(R.string.message_expired_confirmation_code)
            }
            isUnknownConfirmationCode -> {
                confirmTwoStepsVerificationCodeTextField.error = getString(R.string.message_invalid_confirmation_code)
            }
            else -> {
                confirmTwoStepsVerificationCodeTextField.error = null
            }
        }
    }

    /**
     * Callback for the text field's error-message listener; it is also reachable from outside the
     * class.
     */
    fun updateConfirmationCodeErrorMessageIfNeeded() {
        // Empty input never gets a format error here, and valid input leaves the current error
        // untouched; only non-empty input that dataSource rejects gets the six-digit message.
        if (confirmTwoStepsVerificationCodeTextField.text.isNotNullOrEmpty() && !isValidConfirmationCode) {
            confirmTwoStepsVerificationCodeTextField.error = getString(R.string.message_invalid_confirmation_code_six_digits)
        }
    }

    // endregion
}
