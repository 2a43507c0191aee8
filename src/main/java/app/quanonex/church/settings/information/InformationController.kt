/*
 * Controls the information screen: attaches itself to the view as data source and delegate,
 * supplies the installed app info, and handles back and terms taps. For the terms tap it gives the
 * view a handler that sets the web view controller's title and URL from string resources.
 */
package app.quanonex.church.settings.information

import android.content.res.Resources

import app.quanonex.church.R
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.InstalledAppInfo
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.webview.WebViewController

class InformationController(
    private val view: InformationView,
    private val installedAppInfo: InstalledAppInfo,
    private val resources: Resources,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    InformationView.DataSource,
    InformationView.Delegate {

    init {
        view.dataSource = this
        view.delegate = this
    }

    // MARK: - InformationView.DataSource

    override fun appData(): InstalledAppInfo {
        return installedAppInfo
    }

    // MARK: - InformationView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onTermsAndConditionsClicked() {
        // The handler gets an untyped controller and casts it, so a controller of any other type
        // makes the cast throw.
        view.navigateToWebPage { controller: Any ->
            (controller as WebViewController).apply {
                pageTitle = resources.getString(R.string.link_terms_and_conditions)
                pageUrl = resources.getString(R.string.terms_and_conditions_url)
            }
        }
    }
}
