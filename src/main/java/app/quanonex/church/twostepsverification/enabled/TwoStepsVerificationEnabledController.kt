/*
 * Binds itself to the view as data source and delegate; back presses are ignored, and the continue
 * button asks the view to navigate back.
 */
package app.quanonex.church.twostepsverification.enabled

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.repository.SessionRepository

class TwoStepsVerificationEnabledController(
    private val view: TwoStepsVerificationEnabledView,
    sessionRepository: SessionRepository,
) : DonkeyController(view, sessionRepository),
    TwoStepsVerificationEnabledView.DataSource,
    TwoStepsVerificationEnabledView.Delegate {
    init {
        view.dataSource = this
        view.delegate = this
    }

    // Delegate
    override fun onBackButtonClicked() {
    }

    override fun onContinueButtonClicked() {
        view.navigateBack()
    }
}
