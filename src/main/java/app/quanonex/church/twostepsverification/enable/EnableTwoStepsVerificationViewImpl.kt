/*
 * Activity that renders the two-step verification form. It reads all of its state through
 * dataSource whenever it needs it and passes every user action to delegate, keeping no form state
 * of its own beyond the menu item references. Both text fields report their changes to the
 * delegate. The keyboard action on the country code field moves focus to the phone field, and on
 * the phone field it triggers continue. updateUI applies the loading and continue state to the
 * menu and writes the country code into its field.
 */
package app.quanonex.church.twostepsverification.enable

import android.view.Menu
import android.view.MenuItem
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl

class EnableTwoStepsVerificationViewImpl :
    DonkeyBaseActivity(R.layout.view_enable_two_steps_verification), EnableTwoStepsVerificationView {

    /**
     * These are nullable because the options menu is created separately from onCreate, and until
     * it exists updateUI skips them.
     */
    private var activityIndicatorMenuItem: MenuItem? = null
    private var continueMenuItem: MenuItem? = null

    /**
     * Both are set from outside by the controller's init, and reading either before that throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: EnableTwoStepsVerificationView.DataSource
    override lateinit var delegate: EnableTwoStepsVerificationView.Delegate

    private val canContinue get() = dataSource.canContinue()
    private val countryCode get() = dataSource.countryCode()
    private val isEditing get() = dataSource.isEditing()
    private val isLoading get() = dataSource.isLoading()

    override fun navigateBack() = finish(PopActivityTransition)

    override fun navigateToConfirmTwoStepsVerificationPage(controllerPreparationHandler: (Any) -> Unit) =
        startActivity(
            ConfirmTwoStepsVerificationViewImpl::class,
            controllerPreparationHandler,
            PushActivityTransition
        )

    /**
     * Back goes to the delegate instead of finishing directly, so the controller can ignore it
     * while loading.
     */
    override fun onBackPressed() = delegate.onBackButtonClicked()

    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(
            R.drawable.ic_arrow_back,
            if (isEditing) {
                getString(R.string.change_number)
            } else {
                getString(R.string.enable_two_steps_verification)
            }
        )
        findViewById<TextField>(R.id.enableTwoStepsVerificationCountryCodeTextField).apply {
            onTextChangedListener = delegate::onCountryCodeChanged
            onEditorActionListener = { _, _ ->
                this@EnableTwoStepsVerificationViewImpl
                    .findViewById<TextField>(R.id.enableTwoStepsVerificationPhoneNumberTextField).requestFocus()
            }
        }
        findViewById<TextField>(R.id.enableTwoStepsVerificationPhoneNumberTextField).apply {
            onTextChangedListener = delegate::onPhoneNumberChanged
            onEditorActionListener = { _, _ -> delegate.onContinueButtonClicked() }
            // Focus and the keyboard start on the phone number field.
            requestFocusAndShowKeyboard()
        }
        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_enable_two_steps_verification, menu)
        continueMenuItem = menu.findItem(R.id.enableTwoStepsVerificationContinueMenuItem)
        activityIndicatorMenuItem = menu.findItem(R.id.enableTwoStepsVerificationActivityIndicatorMenuItem)
        activityIndicatorMenuItem?.setActionView(R.layout.menu_activity_indicator)
        // updateUI runs both here and in onCreate, so the menu shows the current state whichever
        // of the two runs last.
        updateUI(animated = false)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.enableTwoStepsVerificationContinueMenuItem -> delegate.onContinueButtonClicked()
        }
        // The base implementation still runs for both handled items.
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            beginDelayedTransition(ParallelAutoTransition())
        }
        continueMenuItem?.isEnabled = canContinue
        // While loading, the continue item is replaced by the activity indicator.
        continueMenuItem?.isVisible = !isLoading
        activityIndicatorMenuItem?.isVisible = isLoading
        // Only the country code is written back from the data source, and the phone field keeps
        // whatever was typed.
        findViewById<TextField>(R.id.enableTwoStepsVerificationCountryCodeTextField).text = countryCode
    }
}
