package app.quanonex.church.common.ui.media

import com.bumptech.glide.load.resource.bitmap.CenterCrop

/**
 * The transformation media images are loaded with: scaled to fill the view, cropped in the
 * centre (rounded corners, when asked for, are applied after it).
 */
class ImageTransformation : CenterCrop()
