/*
 * Android activity for the settings screen. onCreate sets up the toolbar, binds each row's click
 * to the delegate, then renders once without animation. Row visibility is read from the data
 * source on every updateUI, so dataSource and delegate must both be assigned before onCreate runs,
 * or the lateinit access throws. Back presses and the toolbar home button both go through the
 * delegate, which closes the screen with a modal pop transition. Forward navigation pushes the
 * other activities.
 */
package app.quanonex.church.settings

import android.view.MenuItem

import androidx.core.view.isGone

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.myaccount.MyAccountViewImpl
import app.quanonex.church.settings.information.InformationViewImpl
import app.quanonex.church.settings.notification.NotificationSettingsViewImpl
import app.quanonex.church.settings.payment.PaymentSettingsViewImpl

class SettingsViewImpl : DonkeyBaseActivity(R.layout.view_settings),
    SettingsView {

    /**
     * Assigned by the controller's init. Being lateinit, it throws if read before that assignment.
     */
    override lateinit var dataSource: SettingsView.DataSource

    override lateinit var delegate: SettingsView.Delegate

    private val canSeeNotificationSettings
        get() = dataSource.canSeeNotificationSettings()

    private val canSeePaymentSettings
        get() = dataSource.canSeePaymentSettings()

    // MARK: - SettingsView

    override fun navigateBack() {
        finish(ModalPopActivityTransition)
    }

    override fun navigateToInformationPage() {
        startActivity(InformationViewImpl::class, transition = PushActivityTransition)
    }

    override fun navigateToMyAccountPage() {
        startActivity(MyAccountViewImpl::class, transition = PushActivityTransition)
    }

    override fun navigateToNotificationSettingsPage() {
        startActivity(NotificationSettingsViewImpl::class, transition = PushActivityTransition)
    }

    override fun navigateToPaymentSettingsPage() {
        startActivity(PaymentSettingsViewImpl::class, transition = PushActivityTransition)
    }

    /**
     * When animated, the delayed transition starts first so both visibility changes below animate
     * together. Rows are hidden with isGone, so they take no layout space; for example, a church
     * without giving enabled shows no payment row at all.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            beginDelayedTransition(ParallelAutoTransition())
        }

        findViewById<SingleLineItem>(R.id.notificationSettingsItem)
            .isGone = !canSeeNotificationSettings

        findViewById<SingleLineItem>(R.id.paymentSettingsItem)
            .isGone = !canSeePaymentSettings
    }

    // MARK: - BaseActivity

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            R.drawable.ic_close,
            getString(R.string.settings),
            color(R.color.churchSpecificColor)
        )

        findViewById<SingleLineItem>(R.id.myAccountItem)
            .setOnClickListener { delegate.onMyAccountButtonClicked() }

        findViewById<SingleLineItem>(R.id.notificationSettingsItem)
            .setOnClickListener { delegate.onNotificationSettingsButtonClicked() }

        findViewById<SingleLineItem>(R.id.paymentSettingsItem)
            .setOnClickListener { delegate.onPaymentSettingsButtonClicked() }

        findViewById<SingleLineItem>(R.id.informationItem)
            .setOnClickListener { delegate.onInformationButtonClicked() }

        // The first render is unanimated, so the screen opens already in its final layout.
        updateUI(animated = false)
    }

    // MARK: - AppCompatActivity

    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    /**
     * The home id is the toolbar's close button. The delegate is told, and the item is still
     * passed to the superclass, whose return value is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }

        return super.onOptionsItemSelected(item)
    }
}
