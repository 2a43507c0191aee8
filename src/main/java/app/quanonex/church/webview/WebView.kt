/*
 * Declares a screen that shows a titled page, reading title, address and modal flag from its
 * DataSource and reporting back presses to its Delegate.
 */
package app.quanonex.church.webview

import app.quanonex.church.donkey.DonkeyView

interface WebView : DonkeyView {

    var dataSource: DataSource
    interface DataSource {
        fun pageTitle(): String?
        fun pageUrl(): String?
        fun isModal(): Boolean
    }

    var delegate: Delegate
    interface Delegate {
        fun onBackButtonClicked()
    }

    fun navigateBack()

}
