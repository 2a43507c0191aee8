/*
 * Video reference holding its key, an image key and image dimensions passed to ImageOrVideo.
 */
package app.quanonex.church.model

data class Video(
  val key: String,
  val imageKey: String,
  override val imageWidth: Int = 0,
  override val imageHeight: Int = 0
) : ImageOrVideo(imageWidth, imageHeight)
