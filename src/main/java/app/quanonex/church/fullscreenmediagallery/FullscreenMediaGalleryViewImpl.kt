/*
 * Shows a list of media from dataSource as full-screen pages and passes back, close and navigation
 * actions to delegate. EasyViewPager asks this activity for the page count, layout and view
 * holders, and each page is bound to its media item. The current page plays video through a single
 * player shared by all pages. That player is built in onCreate, released in onPause and rebuilt in
 * onResume, after which the current page is bound to it again. Downloading the current item is
 * offered in the menu only when dataSource allows it.
 */
package app.quanonex.church.fullscreenmediagallery

import android.view.Menu
import android.view.MenuItem
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.statusBarHeight
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.useTintForLightStatusBar
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.Image
import app.quanonex.church.model.Media
import app.quanonex.church.model.Video
import app.quanonex.church.model.isVideo

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import kotlinx.coroutines.Dispatchers

class FullscreenMediaGalleryViewImpl :
    DonkeyBaseActivity(
        contentLayoutId = R.layout.view_fullscreen_media_gallery
    ), FullscreenMediaGalleryView, EasyViewPager.DataSource, EasyViewPager.Delegate {

    // Interface

    override lateinit var delegate: FullscreenMediaGalleryView.Delegate

    override lateinit var dataSource: FullscreenMediaGalleryView.DataSource

    /**
     * Shared by every page holder and null between onPause and onResume, so holders can be handed
     * a null player.
     */
    private var player: SimpleExoPlayer? = null

    // Specific

    private val mediaList: List<Media>
        get() = dataSource.mediaList()

    /**
     * Both getters query dataSource on every access, so nothing is cached here.
     */
    private val defaultActiveMediaIndex: Int
        get() = dataSource.defaultActiveMediaIndex()

    /**
     * Runs on the main dispatcher and returns quietly when the current page is outside mediaList,
     * the item is neither Image nor Video, or fileUrl gives null; the key doubles as the download
     * title.
     */
    private fun downloadCurrentMediaItem() = launchWithSupervisorScope(Dispatchers.Main) {
        val mediaItem = mediaList.getOrNull(findViewById<EasyViewPager>(R.id.viewPager).currentPage) ?: return@launchWithSupervisorScope
        val key = when (mediaItem) {
            is Image -> mediaItem.key
            is Video -> mediaItem.key
            else -> return@launchWithSupervisorScope
        }
        val url = dataSource.fileUrl(key) ?: return@launchWithSupervisorScope
        askPermissionDownloadAndShowToast(
            url = url.toStringUrl(),
            title = key
        )
    }

    // Override

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            navigationIconResId = R.drawable.ic_close,
            tintResId = this.color(R.color.white)
        )

        // Built once here; onResume only rebuilds it when it is null, so the first resume reuses
        // this instance.
        this.player =
            SimpleExoPlayer.Builder(this)
                .setTrackSelector(DefaultTrackSelector(this))
                .build()

        useFullscreen = true
        useTintForLightStatusBar = false
        // Gives the spacer view the status bar height while fullscreen mode is on.
        findViewById<View>(R.id.statusBarView).layoutHeight = statusBarHeight
        // Data source and delegate must be set before updateUI, because it notifies the pager,
        // which then calls back into this activity.
        findViewById<EasyViewPager>(R.id.viewPager).dataSource = this
        findViewById<EasyViewPager>(R.id.viewPager).delegate = this
        updateUI(animated = false)
    }

    override fun onPause() {
        super.onPause()
        // Set to null after release so that onResume knows to build a fresh player.
        this.player?.release()
        this.player = null
    }

    override fun onResume() {
        super.onResume()
        if (this.player == null) {
            this.player =
                SimpleExoPlayer.Builder(this)
                    .setTrackSelector(DefaultTrackSelector(this))
                    .build()
            // The current page is bound again because its previous player was released.
            updateCurrentViewHolder()
        }
    }

    /**
     * Back does not finish the activity directly; the delegate decides, and closing happens
     * through navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun navigateBack() {
        finish(transition = ModalPopActivityTransition)
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            beginDelayedTransition(transition = ParallelAutoTransition())
        }
        findViewById<EasyViewPager>(R.id.viewPager).also {
            // Jumps to the page without animation and then notifies once, so the pages are rebuilt
            // a single time.
            it.scrollToPageAtIndex(index = defaultActiveMediaIndex,
                smoothScroll = false)
            it.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Without permission the menu is never inflated, so the download item does not exist.
        if (dataSource.canDownload()) {
            menuInflater.inflate(R.menu.menu_full_screen_gallery, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            // Both handled cases still fall through to super, whose result is returned.
            R.id.fullScreenGalleryMenuItem -> downloadCurrentMediaItem()
        }
        return super.onOptionsItemSelected(item)
    }

    // EasyViewPager

    override fun viewTypeForPageAt(viewPager: EasyViewPager, position: Int): Int {
        return R.layout.page_fullscreen_media_view
    }

    override fun viewHolderForItemView(viewPager: EasyViewPager, itemView: View, viewType: Int): FullscreenMediaPageViewHolder {
        return FullscreenMediaPageViewHolder(containerView = itemView)
    }

    override fun numberOfPages(viewPager: EasyViewPager): Int {
        return mediaList.size
    }

    override fun prepareViewHolderForDisplay(
        viewPager: EasyViewPager,
        viewHolder: EasyViewPager.ViewHolder,
        position: Int
    ) {
        // Positions outside mediaList are skipped and the holder stays unbound.
        val mediaItem = mediaList.getOrNull(position) ?: return
        (viewHolder as FullscreenMediaPageViewHolder).updateWith(
            media = mediaItem,
            fileUrl = dataSource::fileUrl
        )
        // Starts playback only for a current page other than the first: binding position 3 while
        // currentPage is 3 plays, and position 0 never plays from this path.
        if (position != 0 && position == viewPager.currentPage) {
            updateCurrentViewHolder(viewHolder = viewHolder)
        }
    }

    /**
     * Only direct neighbours are stopped; selecting page 4 stops pages 3 and 5, and holders that
     * are not found are skipped by the safe cast.
     */
    override fun onPageSelected(viewPager: EasyViewPager, position: Int) {
        // Stop playback on the neighbouring pages before handling the newly selected one
        (viewPager.findViewHolder(page = position - 1) as? FullscreenMediaPageViewHolder)
            ?.stopVideo(player = this.player)
        (viewPager.findViewHolder(page = position + 1) as? FullscreenMediaPageViewHolder)
            ?.stopVideo(player = this.player)

        updateCurrentViewHolder()
    }

    // Media

    private fun updateCurrentViewHolder(viewHolder: EasyViewPager.ViewHolder? = null) {
        // Returns without action when the current page has no item, for example when the list is
        // empty.
        val mediaItem = mediaList.getOrNull(findViewById<EasyViewPager>(R.id.viewPager).currentPage) ?: return

        // A holder passed in is used first; otherwise the pager's current holder is used.
        val currentViewHolder = viewHolder ?: findViewById<EasyViewPager>(R.id.viewPager).currentViewHolder

        (currentViewHolder as? FullscreenMediaPageViewHolder)?.also { holder ->
            if (mediaItem.isVideo()) {
                // Only video items touch the player; image pages leave it as it is.
                holder.playVideo(
                    media = mediaItem,
                    fileUrl = dataSource::fileUrl,
                    player = this.player
                )
            }
        }
    }

}
