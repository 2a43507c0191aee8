/*
 * Controls the settings screen for a SettingsView. On construction it sets itself as the view's
 * data source and delegate. It answers visibility queries from the signed-in user and the church's
 * giving flag, and turns each button callback into the matching navigation call on the view. No
 * value is cached, so every query reads current state.
 */
package app.quanonex.church.settings

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Church
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository

class SettingsController(
    private val view: SettingsView,
    private val signedInUserRepository: SignedInUserRepository,
    private val church: Church,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    SettingsView.DataSource,
    SettingsView.Delegate {

    /**
     * Wiring runs at construction, so the view's lateinit fields are set before it can query or
     * report taps.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    private val canSeeNotificationSettings
        get() = signedInUser.canSeeNotificationSettings

    private val canSeePaymentSettings
        get() = church.isGivingEnabled

    /**
     * Assumes a user is signed in; if the repository holds null, the !! throws on any visibility
     * query.
     */
    private val signedInUser: SignedInUser
        get() = signedInUserRepository.signedInUser!!

    // MARK: - SettingsView.DataSource

    override fun canSeeNotificationSettings(): Boolean {
        return canSeeNotificationSettings
    }

    override fun canSeePaymentSettings(): Boolean {
        return canSeePaymentSettings
    }

    // MARK: - SettingsView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onInformationButtonClicked() {
        view.navigateToInformationPage()
    }

    override fun onMyAccountButtonClicked() {
        view.navigateToMyAccountPage()
    }

    override fun onNotificationSettingsButtonClicked() {
        view.navigateToNotificationSettingsPage()
    }

    override fun onPaymentSettingsButtonClicked() {
        view.navigateToPaymentSettingsPage()
    }
}
