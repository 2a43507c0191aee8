/*
 * Defines the contract for the feed detail screen: the view pulls its feed, file URLs and loading
 * state from a data source and reports back clicks to a delegate.
 */
package app.quanonex.church.feed.detail

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.feed.Feed
import com.bumptech.glide.load.model.GlideUrl

interface FeedDetailView : DonkeyView {

    interface DataSource {

        fun feed(): Feed?

        fun fileUrl(key: String): GlideUrl?

        fun isLoading(): Boolean

    }

    interface Delegate {

        fun onBackButtonClicked()

    }

    var dataSource: DataSource

    var delegate: Delegate

    fun navigateBack()

}
