/*
 * Defines the contract between the gallery screen and its controller: the view pulls what it shows
 * through DataSource, reports user actions through Delegate, and exposes navigateBack so that the
 * controller can close it.
 */
package app.quanonex.church.fullscreenmediagallery

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Media
import com.bumptech.glide.load.model.GlideUrl

interface FullscreenMediaGalleryView : DonkeyView {

    //region Setup
    var dataSource: DataSource
    var delegate: Delegate
    //endregion

    //region Navigation
    fun navigateBack()
    //endregion

    //region Datasource
    interface DataSource {
        fun canDownload(): Boolean
        fun defaultActiveMediaIndex(): Int
        fun fileUrl(key: String): GlideUrl?
        fun mediaList(): List<Media>
    }
    //endregion

    //region Delegate
    interface Delegate {
        fun onBackButtonClicked()
    }
    //endregion
}
