/*
 * Hands the media list to the fullscreen gallery controller, starting at the given media's
 * position in it.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryController
import app.quanonex.church.model.ImageOrVideo
import app.quanonex.church.model.Media

class FullScreenMediaConfigurer(private val mediaList: List<ImageOrVideo>,
                                private val media: Media)
    : Function1<FullscreenMediaGalleryController, Unit> {

    override fun invoke(controller: FullscreenMediaGalleryController) {
        controller.mediaList = mediaList
        // indexOf yields -1 when the media is absent from the list.
        controller.defaultActiveMediaIndex = mediaList.indexOf(media)
    }
}
