/*
 * Contract between the update screen and its controller: DataSource supplies the status and
 * cancelability the screen renders, Delegate receives button taps, and the navigation methods are
 * what the controller calls back.
 */
package app.quanonex.church.appupdate

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.repository.AppInfoRepository

interface AppUpdateView : DonkeyView {
    interface DataSource {
        fun appVersionStatus(): AppInfoRepository.AppStatus
        fun isCancelable(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onContinueButtonClicked()
    }

    fun navigateBack()
    fun navigateToInformationPage()
    fun navigateToPlayStore(playStoreUrl: String)

    var dataSource: DataSource
    var delegate: Delegate
}
