/*
 * Android activity that shows the update prompt over a transparent background. On creation it
 * reads status and cancelability from its dataSource to pick texts, show or hide the close button
 * and decide whether touches outside close it. Back, close and continue taps are all forwarded to
 * its delegate. Both dataSource and delegate are lateinit, so they must be assigned before
 * onCreate reads them, or the access throws.
 */
package app.quanonex.church.appupdate

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.OpenBrowserIntent
import app.quanonex.church.common.ui.transition.FadeActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.repository.AppInfoRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class AppUpdateViewImpl : DonkeyBaseActivity(R.layout.view_update_app),
    AppUpdateView {

    override lateinit var dataSource: AppUpdateView.DataSource
    override lateinit var delegate: AppUpdateView.Delegate

    // Data source
    private val appVersionStatus: AppInfoRepository.AppStatus
        get() {
            return dataSource.appVersionStatus()
        }

    private val isCancelable: Boolean
        get() {
            return dataSource.isCancelable()
        }


    /**
     * Every plain finish() call goes through navigateBack, so the screen always closes with the
     * fade transition.
     */
    override fun finish() {
        navigateBack()
    }

    // AppUpdateView
    override fun navigateBack() {
        // Uses the finish overload that takes a transition, since calling finish() here would loop
        // back into navigateBack.
        finish(transition = FadeActivityTransition)
    }

    override fun navigateToInformationPage() {
        // The OS information link comes from a string resource, not from the repository.
        val url = getString(R.string.app_update_hard_legacy_os_more_info_url)
        startActivity(OpenBrowserIntent(url))
    }

    override fun navigateToPlayStore(playStoreUrl: String) {
        startActivity(OpenBrowserIntent(playStoreUrl))
    }

    // Activity

    override fun onBackPressed() {
        // Back goes to the delegate instead of closing directly, so the controller can ignore it
        // while an update is required.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // While an update is required, tapping outside the prompt does not close it.
        setFinishOnTouchOutside(isCancelable)
        window.decorView.setBackgroundResource(android.R.color.transparent)

        // Hidden, not merely disabled, when the prompt cannot be closed.
        this.findViewById<AppCompatImageButton>(R.id.appUpdateCloseButton).visibility = if (isCancelable) View.VISIBLE else View.GONE
        this.findViewById<AppCompatImageButton>(R.id.appUpdateCloseButton).setOnClickListener {
            delegate.onBackButtonClicked()
        }

        // For example, OS_UPDATE_REQUIRED selects the legacy OS title, while UP_TO_DATE falls into
        // the soft title.
        this.findViewById<MaterialTextView>(R.id.appUpdateTitleTextView).text = getString(when (appVersionStatus) {
            AppInfoRepository.AppStatus.APP_UPDATE_REQUIRED -> R.string.app_update_hard_title
            AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED -> R.string.app_update_hard_legacy_os_title
            else             -> R.string.app_update_soft_title

        })
        this.findViewById<MaterialTextView>(R.id.appUpdateMessageTextView).text = getString(when (appVersionStatus) {
            AppInfoRepository.AppStatus.APP_UPDATE_REQUIRED -> R.string.app_update_hard_message
            AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED -> R.string.app_update_hard_legacy_os_message
            else             -> R.string.app_update_soft_message
        })

        this.findViewById<MaterialButton>(R.id.appUpdateContinueButton).setOnClickListener {
            delegate.onContinueButtonClicked()
        }

        // Only the OS state offers more information; every other status offers an update, which
        // matches where the controller navigates.
        this.findViewById<MaterialButton>(R.id.appUpdateContinueButton).text = getString(when (appVersionStatus) {
            AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED -> R.string.more_information
            else -> R.string.update_now

        })
    }

    /**
     * Left empty because all content is set once in onCreate.
     */
    override fun updateUI(animated: Boolean) {}
}
