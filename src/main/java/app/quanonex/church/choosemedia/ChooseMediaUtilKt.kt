/*
 * Registers an activity-result launcher for a media-choosing screen and turns its result Intent
 * into caller callbacks. The launcher's callback reads two JSON extras with the shared moshi
 * instance: a list of ChooseMediaItem and a single ChooseMediaItem. It also reads a cropped-image
 * Uri extra. The list and the crop result are handled independently, so one result can fire both
 * callbacks, either one, or neither. Parse failures become null and silently skip the matching
 * callback.
 */
@file:JvmName("ChooseMediaUtilKt")

package app.quanonex.church.choosemedia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import com.squareup.moshi.Types

fun ComponentActivity.getChooseMediaLauncher(
    onMediaChosen: ((List<LocalImageOrVideo>) -> Unit)?,
    onPictureCropped: ((image: LocalImage, uri: Uri) -> Unit)?
): ActivityResultLauncher<Intent> {
    // AndroidX only allows registration before the activity reaches STARTED, so call this during
    // creation, not from a click handler.
    return registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        handleChooseMediaResult(onMediaChosen, onPictureCropped)
    )
}

private fun handleChooseMediaResult(
    onMediaChosen: ((List<LocalImageOrVideo>) -> Unit)?,
    onPictureCropped: ((image: LocalImage, uri: Uri) -> Unit)?
): ActivityResultCallback<ActivityResult> {
    return ActivityResultCallback<ActivityResult> { result ->
        val intent = result.data
        // A cancelled result, or one with no data Intent, calls neither callback.
        if (result.resultCode != Activity.RESULT_OK || intent == null) {
            return@ActivityResultCallback
        }

        val chosenMediaItems = intent.getStringExtra("chosenMediaItems")?.let {
            try {
                // Moshi needs the full List<ChooseMediaItem> type here because plain
                // List::class.java would lose the element type.
                val type = Types.newParameterizedType(List::class.java, ChooseMediaItem::class.java)
                val adapter = moshi.adapter<List<ChooseMediaItem>>(type)
                adapter.fromJson(it)
            } catch (ex: Exception) {
                null
            }
        }
        // Fires only when the caller passed onMediaChosen and the extra parsed to a non-null list;
        // a JSON [] still fires it, with an empty list.
        onMediaChosen?.let { chosenMediaItems?.let { items -> it(items.toLocalImagesOrVideos()) } }

        val item: ChooseMediaItem? = intent.getStringExtra("chosenImageItem")?.let {
            try {
                val adapter = moshi.adapter(ChooseMediaItem::class.java)
                adapter.fromJson(it)
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }
        // Null when the extra is missing or its JSON failed to parse.
        val chosenImage = item?.toLocalImageOrVideo()

        val uriString: Uri? = intent.getParcelableExtra("croppedImageUri")
        // The crop callback needs both a LocalImage, not a video, and a cropped Uri; if either is
        // missing, nothing is reported for the crop.
        if (chosenImage is LocalImage && uriString != null) {
            onPictureCropped?.let { it(chosenImage, uriString) }
        }
    }
}
