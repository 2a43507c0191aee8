/*
 * An Android activity for the email step of sign-in. It passes user input to `delegate` and reads
 * all display state from `dataSource`. In `onCreate` the text field's change, focus,
 * editor-action, end-icon and error callbacks are wired. Text edits and continue actions go to
 * `delegate`, while `updateUI` redraws hint, icon, spinner and button from `dataSource` flags. The
 * end icon is a clear button normally and an attention marker when the address is unknown.
 * `delegate` and `dataSource` must be set before `onCreate` runs, because it calls `updateUI`.
 */
package app.quanonex.church.signin.enteremail

import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.transition.AutoTransition
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.signin.choosepassword.ChoosePasswordViewImpl
import app.quanonex.church.signin.confirmaccount.ConfirmAccountViewImpl
import app.quanonex.church.signin.enterpassword.EnterPasswordViewImpl
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EnterEmailViewImpl : DonkeyBaseActivity(R.layout.view_enter_email), EnterEmailView {

    // MARK: - Public variables

    override lateinit var delegate: EnterEmailView.Delegate

    override lateinit var dataSource: EnterEmailView.DataSource

    // MARK: - Private computed variables

    private val canContinue get() = dataSource.canContinue()

    private val isLoading get() = dataSource.isLoading()

    private val isUnknownEmailAddress get() = dataSource.isUnknownEmailAddress()

    private val isValidEmailAddress get() = dataSource.isValidEmailAddress()

    private val isValidHostname get() = dataSource.isValidHostname()

    // MARK: - Lifecycle

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(R.drawable.ic_arrow_back, getString(R.string.enter_email_title), color(R.color.churchSpecificColor))

        // The error callback can only set the invalid-address message;
        // `updateEmailErrorMessageIfNeeded` never clears it.
        findViewById<TextField>(R.id.emailTextField).setOnErrorMessageDebouncedListener(this, this::updateEmailErrorMessageIfNeeded)
        findViewById<TextField>(R.id.emailTextField).onTextChangedListener = { delegate.onEmailAddressChanged(it) }
        findViewById<TextField>(R.id.emailTextField).onFocusChangeListener = { _, _ -> onEmailEditTextFocusChanged() }
        findViewById<TextField>(R.id.emailTextField).onEndIconClickListener = { onEndIconClicked() }
        findViewById<TextField>(R.id.emailTextField).onEditorActionListener = { _, _ -> delegate.onContinueButtonClicked() }
        findViewById<TextField>(R.id.emailTextField).requestFocusAndShowKeyboard()

        findViewById<FloatingActionButton>(R.id.enterEmailContinueButton).setOnClickListener(::onContinueClicked)

        // This draws the initial state without animation, which already requires `dataSource` to
        // be assigned.
        updateUI(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow only notifies `delegate`. Leaving the screen depends on `delegate` calling
        // `navigateBack`.
        if (item.itemId == android.R.id.home) delegate.onBackButtonClicked()

        return super.onOptionsItemSelected(item)
    }

    /**
     * `super` is not called, so the system back key closes nothing unless `delegate` calls
     * `navigateBack`.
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
        launch(Dispatchers.Main) {
            toggleEndIconVisibility()
        }
    }

    private fun onEndIconClicked() {
        findViewById<TextField>(R.id.emailTextField).requestFocus()
        // When the address is unknown, the icon is an attention marker, so a click only focuses
        // the field instead of clearing it.
        if (isUnknownEmailAddress) return
        findViewById<TextField>(R.id.emailTextField).text = ""
    }

    private fun toggleEndIconVisibility() {
        // `&&` binds tighter than `||`. A focused field with text shows the clear icon, and an
        // unknown address always shows the icon. For example, an empty, unfocused field with an
        // unknown address still shows the attention icon.
        findViewById<TextField>(R.id.emailTextField).isEndIconVisible = findViewById<TextField>(R.id.emailTextField).text.isNotNullOrBlank() && findViewById<TextField>(R.id.emailTextField).hasFocus() ||
                isUnknownEmailAddress
    }

    internal fun updateEmailErrorMessageIfNeeded() {
        // Blank text never gets an error. Non-blank text gets the message if either the address or
        // its hostname check fails.
        if (findViewById<TextField>(R.id.emailTextField).text.isNotNullOrBlank() && (!isValidEmailAddress || !isValidHostname)) {
            findViewById<TextField>(R.id.emailTextField).error = getString(R.string.invalid_email_address)
        }
    }

    // MARK: - EnterEmailView

    override fun getSnackBarAnchor(): View = findViewById<FloatingActionButton>(R.id.enterEmailContinueButton)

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
            // The text field is excluded from the transition so the field itself is not animated
            // while siblings change visibility.
            val transition = AutoTransition().excludeTarget(findViewById<TextField>(R.id.emailTextField), true)
            beginDelayedTransition(transition)
        }
        // With an unknown address this is the attention icon in the church colour; otherwise it is
        // the clear icon in grey.
        findViewById<TextField>(R.id.emailTextField).setEndIconDrawable(
            if (isUnknownEmailAddress) R.drawable.ic_attention else R.drawable.ic_clear,
            if (isUnknownEmailAddress) R.color.churchSpecificColor else R.color.grey_1
        )
        // The attention icon has no content description because clicking it performs no clear
        // action.
        findViewById<TextField>(R.id.emailTextField).endIconContentDescription =
            if (isUnknownEmailAddress) null
            else getString(R.string.clear)
        findViewById<TextField>(R.id.emailTextField).isEndIconCheckable = false
        // The hint and the attention text swap places, so exactly one of them is visible.
        findViewById<TextView>(R.id.emailHintTextView).isVisible = !isUnknownEmailAddress
        findViewById<TextView>(R.id.emailAttentionTextView).isVisible = isUnknownEmailAddress
        findViewById<ProgressBar>(R.id.enterEmailActivityIndicator).isVisible = isLoading
        findViewById<FloatingActionButton>(R.id.enterEmailContinueButton).isEnabled = canContinue
        // Icon visibility is recomputed last because it depends on the same unknown-address flag
        // as the icon set above.
        toggleEndIconVisibility()
    }
}
