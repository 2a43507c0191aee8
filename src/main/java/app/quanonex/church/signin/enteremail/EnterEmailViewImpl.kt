package app.quanonex.church.signin.enteremail

import android.view.MenuItem
import android.view.View
import androidx.core.view.isVisible
import androidx.transition.AutoTransition
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.signin.choosepassword.ChoosePasswordViewImpl
import app.quanonex.church.signin.confirmaccount.ConfirmAccountViewImpl
import app.quanonex.church.signin.enterpassword.EnterPasswordViewImpl
import kotlinx.android.synthetic.main.view_enter_email.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnterEmailViewImpl : DonkeyBaseActivity(R.layout.view_enter_email), EnterEmailView {

    // MARK: - Public variables

    override lateinit var delegate: EnterEmailView.Delegate

    override lateinit var dataSource: EnterEmailView.DataSource

    // MARK: - Private computed variables

    private val canContinue get() = dataSource.canContinue()

    private val isLoading get() = dataSource.isLoading

    private val isUnknownEmailAddress get() = dataSource.isUnknownEmailAddress

    private val isValidEmailAddress get() = dataSource.isValidEmailAddress

    private val isValidHostname get() = dataSource.isValidHostname

    // MARK: - Lifecycle

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.enter_email_title), color(R.color.churchSpecificColor))

        emailTextField.setOnErrorMessageDebouncedListener(this, this::updateEmailErrorMessageIfNeeded)
        emailTextField.setOnTextChangedListener { delegate.onEmailAddressChanged(it) }
        emailTextField.setOnFocusChangeListener { _, _ -> onEmailEditTextFocusChanged() }
        emailTextField.setOnEndIconClickListener { onEndIconClicked() }
        emailTextField.setOnEditorActionListener { _, _ -> delegate.onContinueButtonClicked() }
        emailTextField.requestFocusAndShowKeyboard()

        enterEmailContinueButton.setOnClickListener(::onContinueClicked)

        // The first render is not animated.
        updateUI(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The delegate is told first, then the default handling still runs.
        if (item.itemId == android.R.id.home) delegate.onBackButtonClicked()

        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so the delegate decides whether the screen closes, via navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onContinueClicked(view: View) {
        delegate.onContinueButtonClicked()
    }

    // MARK: - Private functions

    private fun onEmailEditTextFocusChanged() {
        // Dispatchers.Main posts this to run after the focus callback returns rather than inside
        // it.
        launch(Dispatchers.Main) {
            toggleEndIconVisibility()
        }
    }

    private fun onEndIconClicked() {
        emailTextField.requestFocus()
        // With an unknown address the end icon is the attention marker rather than a clear button,
        // so a tap only refocuses the field and keeps the text.
        if (isUnknownEmailAddress) return
        emailTextField.text = ""
    }

    private fun toggleEndIconVisibility() {
        // && binds tighter than ||: the clear icon needs non-blank text and focus, but the
        // attention icon shows whenever the address is unknown.
        emailTextField.isEndIconVisible = emailTextField.text.isNotNullOrBlank() && emailTextField.hasFocus() ||
                isUnknownEmailAddress
    }

    internal fun updateEmailErrorMessageIfNeeded() {
        // Only sets an error when text is present and a check fails; it never clears an error.
        if (emailTextField.text.isNotNullOrBlank() && (!isValidEmailAddress || !isValidHostname)) {
            emailTextField.error = getString(R.string.invalid_email_address)
        }
    }

    // MARK: - EnterEmailView

    override val snackBarAnchor: View get() = enterEmailContinueButton

    override fun navigateBack() {
        finish(transition = PopActivityTransition)
    }

    override fun navigateToChoosePasswordPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ChoosePasswordViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToConfirmAccountPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(ConfirmAccountViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToEnterPasswordPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(
            EnterPasswordViewImpl::class,
            controllerPreparationHandler,
            PushActivityTransition
        )
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            // The email field is excluded, so it changes without animation while the other views
            // animate.
            val transition = AutoTransition().excludeTarget(emailTextField, true)
            beginDelayedTransition(transition)
        }
        emailTextField.setEndIconDrawable(
            if (isUnknownEmailAddress) R.drawable.ic_attention else R.drawable.ic_clear,
            if (isUnknownEmailAddress) R.color.churchSpecificColor else R.color.grey_1
        )
        // The attention icon gets no content description; only the clear action is labelled.
        emailTextField.setEndIconContentDescription(
            if (isUnknownEmailAddress) null
            else getString(R.string.clear)
        )
        emailTextField.isEndIconCheckable = false
        emailHintTextView.isVisible = !isUnknownEmailAddress
        emailAttentionTextView.isVisible = isUnknownEmailAddress
        enterEmailActivityIndicator.isVisible = isLoading
        enterEmailContinueButton.isEnabled = canContinue
        // Runs last, so visibility matches the end icon just chosen above.
        toggleEndIconVisibility()
    }
}
