package app.quanonex.church.feed.detail

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.feed.Feed
import f2.f_2

interface FeedDetailView : DonkeyView {

    /**
     * The view reads its state from here after each notifyDataChanged.
     */
    interface DataSource {

        fun feed(): Feed?

        fun fileUrl(key: String): f_2?

        fun isLoading(): Boolean

    }

    interface Delegate {

        fun onBackButtonClicked()

    }

    /**
     * FeedDetailController sets both properties to itself in its init block.
     */
    var dataSource: DataSource?

    var delegate: Delegate?

    fun navigateBack()

}
