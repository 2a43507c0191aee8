/*
 * Extension properties classify a LocalImage by exact name match against the ChooseMediaView
 * constants. The three names differ, so at most one property is true.
 */
@file:JvmName("ChooseMediaViewKt")

package app.quanonex.church.choosemedia

import app.quanonex.church.model.LocalImage

val LocalImage.isTakePicture: Boolean
    get() = this.name == ChooseMediaView.TAKE_PICTURE_NAME

val LocalImage.isSelectPicture: Boolean
    get() = this.name == ChooseMediaView.SELECT_PICTURE_NAME

val LocalImage.isSelectVideo: Boolean
    get() = this.name == ChooseMediaView.SELECT_VIDEO_NAME
