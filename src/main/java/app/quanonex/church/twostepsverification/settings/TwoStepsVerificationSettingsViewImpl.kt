/*
 * Shows and drives the two-step verification settings screen as an activity that renders state
 * pulled from dataSource and forwards every user action to delegate. onCreate wires the three row
 * items to delegate calls and draws the first state without animation. After that, updateUI must
 * be called again whenever the data source changes, because nothing here watches it. The disable
 * flow is a suspend round trip: the delegate awaits confirmDisableTwoStepsVerification, which
 * shows a dialog and resumes with the button choice. Navigation back and forward happens only when
 * the delegate calls navigateBack or navigateToEnableTwoStepsVerificationPage.
 */
package app.quanonex.church.twostepsverification.settings

import android.view.MenuItem
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.twostepsverification.enable.EnableTwoStepsVerificationViewImpl
import com.google.android.material.textview.MaterialTextView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class TwoStepsVerificationSettingsViewImpl :
    DonkeyBaseActivity(R.layout.view_two_steps_verification_settings),
    TwoStepsVerificationSettingsView {

    // region Properties

    override lateinit var dataSource: TwoStepsVerificationSettingsView.DataSource
    /**
     * Both lateinit properties must be assigned before onCreate runs, since onCreate reads
     * dataSource through updateUI and the click listeners call delegate.
     */
    override lateinit var delegate: TwoStepsVerificationSettingsView.Delegate

    // endregion

    // region Data Source Properties

    private val phoneNumber: String get() = dataSource.phoneNumber()
    /**
     * These are getters, not stored values, so each read in updateUI asks the data source again
     * and always reflects its current state.
     */
    private val isLoading: Boolean get() = dataSource.isLoading()
    private val isTwoStepsVerificationEnabled: Boolean get() = dataSource.isTwoStepsVerificationEnabled()

    // endregion

    // region Confirm Disable Two Steps Verification

    private suspend fun showConfirmDisableTwoStepsVerificationDialog(): Boolean {
        // The coroutine is suspended until one of the two dialog buttons resumes it once, with
        // true for the positive "disable" choice and false for cancel.
        return suspendCoroutine { continuation ->
            onUiThread {
                val dialog = Dialogs.confirmation(
                    context = this,
                    title = getString(R.string.are_you_sure),
                    message = getString(R.string.disable_two_steps_verification_message),
                    negativeText = getString(R.string.cancel),
                    positiveText = getString(R.string.disable),
                    onNegative = { continuation.resume(false) },
                    onPositive = { continuation.resume(true) },
                )

                dialog.show()
            }
        }
    }

    // endregion

    // region View

    override suspend fun confirmDisableTwoStepsVerification(): Boolean {
        return showConfirmDisableTwoStepsVerificationDialog()
    }

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    override fun navigateToEnableTwoStepsVerificationPage() {
        startActivity(EnableTwoStepsVerificationViewImpl::class, transition = PushActivityTransition)
    }

    // endregion

    // region Life cycle

    override fun onBackPressed() {
        // super is not called, so back does not close the screen by itself; the delegate decides,
        // for example by calling navigateBack.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            navigationIconResId = R.drawable.ic_arrow_back,
            title = getString(R.string.two_steps_verification),
        )

        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsEnableItem).setOnClickListener {
            delegate.onEnableTwoStepsVerificationButtonClicked()
        }

        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsChangeNumberItem).setOnClickListener {
            delegate.onChangeNumberButtonClicked()
        }

        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsDisableItem).setOnClickListener {
            delegate.onDisableTwoStepsVerificationButtonClicked()
        }

        // false draws the initial state at once rather than animating from the layout defaults.
        updateUI(false)
    }

    // endregion

    // region Lifecycle

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow takes the same path as the system back button, but super's
        // result is still returned rather than marking the item as consumed.
        if (item.itemId == android.R.id.home) delegate.onBackButtonClicked()
        return super.onOptionsItemSelected(item)
    }

    // endregion

    // region Updates

    override fun updateUI(animated: Boolean) {
        // The transition is started before any view changes so the visibility and text updates
        // below animate together.
        if (animated) beginDelayedTransition(ParallelAutoTransition())

        val title = if (isTwoStepsVerificationEnabled) R.string.two_steps_verification_enabled else R.string.two_steps_verification_disabled
        findViewById<MaterialTextView>(R.id.twoStepsVerificationSettingsTitleTextView).text = getString(title)

        // The rows swap on the flag: when enabled, the title says enabled, "change number" and
        // "disable" show, and "enable" hides; when disabled, it is the reverse.
        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsEnableItem).isVisible = !isTwoStepsVerificationEnabled
        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsChangeNumberItem).isVisible = isTwoStepsVerificationEnabled
        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsChangeNumberItem).accessoryText = phoneNumber
        findViewById<SingleLineItem>(R.id.twoStepsVerificationSettingsDisableItem).isVisible = isTwoStepsVerificationEnabled

        // The blocking overlay is visible only while isLoading is true.
        findViewById<FrameLayout>(R.id.blockingActivityIndicator).isGone = !isLoading
    }

    // endregion
}
