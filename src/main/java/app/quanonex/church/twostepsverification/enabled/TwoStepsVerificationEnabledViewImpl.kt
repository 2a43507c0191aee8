/*
 * Activity for the enabled-confirmation screen. It sends the close button and system back press to
 * the delegate, and navigates by returning to the settings activity.
 */
package app.quanonex.church.twostepsverification.enabled

import android.content.Intent
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.twostepsverification.settings.TwoStepsVerificationSettingsViewImpl

import com.google.android.material.button.MaterialButton

class TwoStepsVerificationEnabledViewImpl :
    DonkeyBaseActivity(R.layout.view_two_steps_verification_enabled),
    TwoStepsVerificationEnabledView {
    /**
     * Both are lateinit and are assigned by the controller's init block, so reading them before
     * the controller is built throws.
     */
    override lateinit var dataSource: TwoStepsVerificationEnabledView.DataSource
    override lateinit var delegate: TwoStepsVerificationEnabledView.Delegate

    override fun navigateBack() {
        // CLEAR_TOP with SINGLE_TOP reuses the settings activity already in the task and finishes
        // the activities above it, instead of stacking a new settings instance.
        startActivity(
            TwoStepsVerificationSettingsViewImpl::class,
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            PopActivityTransition,
        )
    }

    override fun onCreate() {
        super.onCreate()

        // The close button is wired to the continue callback, which leads to navigateBack through
        // the controller.
        findViewById<MaterialButton>(R.id.twoStepsVerificationEnabledCloseButton).setOnClickListener {
            delegate.onContinueButtonClicked()
        }
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so system back does not finish the activity; the delegate decides,
        // and the current controller does nothing.
        delegate.onBackButtonClicked()
    }

    override fun updateUI(value: Boolean) {
    }
}
