/*
 * Shows a page in an Android WebView, taking the title, address and modal flag from its data
 * source. It routes the system back key and the toolbar home button to its delegate. The modal
 * flag chooses both the close or back-arrow icon and the pop transition used on leaving.
 */
package app.quanonex.church.webview

import android.view.MenuItem
import android.webkit.WebSettings

import app.quanonex.church.R
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity

class WebViewImpl : DonkeyBaseActivity(R.layout.view_web), WebView {

    private val isModal: Boolean
        get() = dataSource.isModal()

    override fun navigateBack() {
        finish(if (isModal) ModalPopActivityTransition else PopActivityTransition)
    }

    override fun onBackPressed() = delegate.onBackButtonClicked()

    override lateinit var dataSource: WebView.DataSource
    override lateinit var delegate: WebView.Delegate

    override fun onCreate() {
        super.onCreate()

        // Without a title or an address, the toolbar and page are not set up at all.
        val pageTitle = dataSource.pageTitle() ?: return
        val pageUrl = dataSource.pageUrl() ?: return

        initialiseToolbar(if (isModal) R.drawable.ic_close else R.drawable.ic_arrow_back, pageTitle)

        val webView = findViewById<android.webkit.WebView>(R.id.webView)
        // Caching is turned off, and cache, form data and history are cleared before loading, so
        // each visit fetches the page anew.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.setAppCacheEnabled(false)
        webView.clearCache(true)
        webView.clearFormData()
        webView.clearHistory()
        webView.loadUrl(pageUrl)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {}
}
