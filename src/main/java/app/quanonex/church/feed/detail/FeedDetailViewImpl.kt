/*
 * Shows the detail screen for one feed item, with a header, a description and a loading indicator,
 * all drawn from values pulled from a data source, while user actions are passed to a delegate.
 * Both are lateinit and must be set before onCreate runs, because onCreate draws the screen at
 * once through updateUI. updateUI reads the feed and the loading state again on every call, so it
 * can be called after data changes; passing animated true adds a transition.
 */
package app.quanonex.church.feed.detail

import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isGone
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.useTintForLightStatusBar
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.ui.FancyDetailView
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity

class FeedDetailViewImpl : DonkeyBaseActivity(R.layout.view_feed_detail), FeedDetailView {

    override lateinit var dataSource: FeedDetailView.DataSource
    override lateinit var delegate: FeedDetailView.Delegate

    /**
     * These getters query the data source on every access, so each read inside updateUI asks it
     * again rather than using a stored value.
     */
    private val feed get() = dataSource.feed()
    private val isLoading get() = dataSource.isLoading()

    override fun navigateBack() {
        finish(ModalPopActivityTransition)
    }

    /**
     * Super is not called here, so the screen closes only if the delegate answers by calling
     * navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(
            navigationIconResId = R.drawable.ic_close,
            tintResId = color(R.color.churchSpecificColor),
        )
        useFullscreen = true
        useTintForLightStatusBar = false
        // This first draw skips the transition because the views are only just being laid out.
        updateUI(animated = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            // The header view is excluded from the transition, so only the description and
            // progress bar changes are animated.
            beginDelayedTransition(ParallelAutoTransition().excludeTarget(findViewById<FancyDetailView>(R.id.feedDetailfancyDetailView), true))
        }

        findViewById<FancyDetailView>(R.id.feedDetailfancyDetailView).hasBackButton = true
        findViewById<FancyDetailView>(R.id.feedDetailfancyDetailView).isSubtitleVisible = false
        findViewById<FancyDetailView>(R.id.feedDetailfancyDetailView).isDescriptionVisible = false
        findViewById<FancyDetailView>(R.id.feedDetailfancyDetailView).updateUI(feed?.name, null, null)
        findViewById<FancyDetailView>(R.id.feedDetailfancyDetailView).updateImage(feed?.image, { key -> key?.let(dataSource::fileUrl) })

        // When isNotNullOrBlank is false, a fallback string in grey replaces the description.
        val isDescriptionAvailable = feed?.description.isNotNullOrBlank()
        // The description and the progress bar are never both shown: loading hides the text and
        // shows the spinner, and the reverse happens once loading ends.
        findViewById<TextView>(R.id.feedDetailDescriptionTextView).isGone = isLoading
        findViewById<TextView>(R.id.feedDetailDescriptionTextView).text = when (isDescriptionAvailable) {
            true -> feed?.description
            false -> getString(R.string.no_description_available)
        }
        findViewById<TextView>(R.id.feedDetailDescriptionTextView).setTextColor(color(when (isDescriptionAvailable) {
            true -> R.color.colorPrimary
            false -> R.color.grey_1
        }))
        findViewById<ProgressBar>(R.id.feedDetailActivityIndicator).isGone = isLoading.not()
    }
}
