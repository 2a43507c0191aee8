/*
 * Drives the feed detail screen by acting as the view's data source and delegate. When the view is
 * created, it loads the feed on an IO coroutine. On save it stores the feed id and the loaded
 * feed, with the feed as JSON, and reads both back on restore. The view is told to refresh
 * whenever the loading flag changes, and then reads feed() and isLoading() again.
 */
package app.quanonex.church.feed.detail

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.feed.Feed
import app.quanonex.church.feed.FeedRepository
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.SessionRepositorySubject
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.Dispatchers

class FeedDetailController(
    private val view: FeedDetailView,
    private val feedRepository: FeedRepository,
    private val fileRepository: FileRepository,
    session: SessionRepositorySubject
) : DonkeyController(view, session), FeedDetailView.DataSource, FeedDetailView.Delegate {

    init {
        view.dataSource = this
        view.delegate = this
    }

    var feedId: String? = null
    var feed: Feed? = null
    /**
     * Every assignment, even of the same value, calls notifyDataChanged, so both the start and the
     * end of a load redraw the view.
     */
    private var isLoading = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private fun loadFeedIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The loaded feed's id wins over feedId. For example, after a restore with feedId "a"
            // and no feed, "a" is fetched. With both null, the coroutine returns before touching
            // isLoading.
            val id = feed?.id ?: feedId ?: return@launchWithSupervisorScope
            isLoading = true
            try {
                feed = feedRepository.getFeed(id)
            } catch (e: Exception) {
                onErrorOccurred(DonkeyError(e))
            }
            // Placed after the try, so the flag is cleared both after success and after a caught
            // exception.
            isLoading = false
        }
    }

    // region FeedDetailView.DataSource

    override fun feed(): Feed? = this.feed

    override fun fileUrl(key: String): GlideUrl? = fileRepository.fileUrl(key)

    override fun isLoading(): Boolean = this.isLoading

    // endregion

    // region FeedDetailView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    // endregion

    // region DonkeyController

    override fun onViewCreate() {
        super.onViewCreate()
        loadFeedIfPossible()
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val feedIdBundle = savedState.bundle
        feedId = if (feedIdBundle.containsKey(KEY_FEED_ID)) {
            // The id was saved with putCharSequence, so it is read back with the generic get and
            // cast to String.
            feedIdBundle.get(KEY_FEED_ID) as String
        } else {
            null
        }
        val feedBundle = savedState.bundle
        feed = if (feedBundle.containsKey(KEY_FEED)) {
            // The feed is stored as JSON
            feedBundle.getString(KEY_FEED, null)?.let { json ->
                try {
                    // A parse exception is printed and rethrown, so a corrupt saved feed makes the
                    // restore fail.
                    moshi.adapter(Feed::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        } else {
            null
        }
    }

    /**
     * Keys are removed when their values are null, so entries left from an earlier save are not
     * restored later.
     */
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val feedId = this.feedId
        val feedIdBundle = state.bundle
        if (feedId == null) {
            feedIdBundle.remove(KEY_FEED_ID)
        } else {
            feedIdBundle.putCharSequence(KEY_FEED_ID, feedId)
        }
        val feed = this.feed
        val feedBundle = state.bundle
        if (feed == null) {
            feedBundle.remove(KEY_FEED)
        } else {
            // Uses the same Moshi adapter that onViewRestore uses to parse this JSON.
            feedBundle.putString(KEY_FEED, moshi.adapter(Feed::class.java).toJson(feed))
        }
    }

    // endregion

    private companion object {

        const val KEY_FEED = "feed"
        const val KEY_FEED_ID = "feedId"
    }
}
