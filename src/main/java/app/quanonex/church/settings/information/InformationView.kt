/*
 * Contract for the information screen: DataSource supplies app info, Delegate receives taps, and
 * navigateToWebPage takes a handler that prepares the next screen's controller.
 */
package app.quanonex.church.settings.information

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.InstalledAppInfo

interface InformationView : DonkeyView {

    interface Delegate {

        fun onBackButtonClicked()

        fun onTermsAndConditionsClicked()
    }

    interface DataSource {

        fun appData(): InstalledAppInfo
    }

    var dataSource: DataSource

    var delegate: Delegate

    fun navigateBack()

    fun navigateToWebPage(controllerPreparationHandler: (Any) -> Unit)
}
