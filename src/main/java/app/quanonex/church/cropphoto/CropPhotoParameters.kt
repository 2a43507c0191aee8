package app.quanonex.church.cropphoto

/**
 * What the crop page is opened with, passed to it as JSON: the picture to crop.
 */
data class CropPhotoParameters(
    val cropImageItem: CropImageItem
)
