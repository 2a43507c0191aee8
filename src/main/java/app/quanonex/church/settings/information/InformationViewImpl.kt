/*
 * Android activity for the information screen. onCreate builds the toolbar, turns one text view
 * into a link, writes the version line from the data source and binds the terms row to the
 * delegate. dataSource and delegate must be set before onCreate, since both are lateinit and read
 * there. Back navigation closes the activity with a pop transition. The web page opens as a pushed
 * activity, and the controller's preparation handler is passed through to it.
 */
package app.quanonex.church.settings.information

import android.view.MenuItem
import android.widget.TextView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.widget.makeUrl
import app.quanonex.church.common.extension.widget.UrlLink
import app.quanonex.church.common.ui.SingleLineItem
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.webview.WebViewImpl

class InformationViewImpl : DonkeyBaseActivity(R.layout.view_information),
    InformationView {

    override lateinit var dataSource: InformationView.DataSource

    override lateinit var delegate: InformationView.Delegate

    /**
     * Lazy, so the string resource is read only on first use in onCreate, when the activity
     * already has its resources.
     */
    private val quanoNexWebsiteLink by lazy {
        UrlLink(
            getString(R.string.link_donkey_mobile),
            "https://company.example"
        )
    }

    /**
     * Read fresh from the data source on each access; onCreate reads it twice to build the version
     * line.
     */
    private val appData
        get() = dataSource.appData()

    // MARK: - InformationView

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    override fun navigateToWebPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(WebViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    /**
     * Only runs the optional transition, because all content is set once in onCreate.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            beginDelayedTransition(ParallelAutoTransition())
        }
    }

    // MARK: - BaseActivity

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            R.drawable.ic_arrow_back,
            getString(R.string.information)
        )

        findViewById<TextView>(R.id.quanoNexInfoTextView).makeUrl(quanoNexWebsiteLink)

        val appVersionText = getString(
            R.string.information_version,
            appData.appVersion.versionString,
            appData.code.toString()
        )

        findViewById<TextView>(R.id.versionTextView).text = appVersionText

        findViewById<SingleLineItem>(R.id.termsAndConditionsItem)
            .setOnClickListener { delegate.onTermsAndConditionsClicked() }

        updateUI(animated = false)
    }

    // MARK: - AppCompatActivity

    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }

        return super.onOptionsItemSelected(item)
    }
}
