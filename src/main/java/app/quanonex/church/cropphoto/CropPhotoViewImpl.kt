/*
 * Shows an image taken from the data source in a crop layout, lets the user crop it, and returns
 * the result to the calling activity. Tapping the done button sets the busy state and asks the
 * crop layout to crop. The layout answers through the CropLayout.Delegate callbacks: a success
 * writes the bitmap to a file and passes its URI to the delegate, and a failure clears the busy
 * state and reports the error. The delegate later calls navigateBack, which sets the activity
 * result only when both the image and the URI are present. The isCropping flag is the only state
 * that updateUI reads.
 */
package app.quanonex.church.cropphoto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.datetime.now
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.crop.CropLayout
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.compressFormat

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CropPhotoViewImpl :
    DonkeyBaseActivity(R.layout.view_crop_photo),
    CropPhotoView, CropLayout.Delegate {
    companion object {
        const val ORIGINAL_IMAGE_ITEM = "originalImageItem"
        const val CROPPED_IMAGE_URI = "croppedImageUri"
    }

    override lateinit var delegate: CropPhotoView.Delegate
    override lateinit var dataSource: CropPhotoView.DataSource
    /**
     * Parsed once, on first access, from the JSON string extra; a parse exception is printed and
     * leaves null. The extra is removed after that first read, so later reads of the intent no
     * longer find it.
     */
    override val parameters: CropPhotoParameters? by lazy {
        val data: String? = intent?.extras?.getString("parameters")
        var parameters: CropPhotoParameters? = null

        if (data != null) {
            try {
                parameters = moshi.adapter(CropPhotoParameters::class.java).fromJson(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        intent?.removeExtra("parameters")

        return@lazy parameters
    }
    /**
     * Not cached: each access asks the data source again, so dataSource must be set before
     * onCreate reads it here.
     */
    private val localImage: LocalImage?
        get() = dataSource.localImage()
    override fun getSnackBarAnchor(): View? = findViewById(R.id.doneButton)

    private var isCropping = false

    // region Lifecycle

    override fun onCreate() {
        super.onCreate()

        // Toolbar
        initialiseToolbar(
            R.drawable.ic_arrow_back, getString(R.string.crop_photo_title), color(R.color.white)
        )

        findViewById<MaterialToolbar>(R.id.toolbar).setTitleTextColor(color(R.color.white))

        // Crop layout
        findViewById<CropLayout>(R.id.cropLayout).setDelegate(this)
        // With no local image, both the URI and the compress format passed here are null.
        findViewById<CropLayout>(R.id.cropLayout)
            .setUri(localImage?.uri, localImage?.compressFormat)

        // Done button
        findViewById<FloatingActionButton>(R.id.doneButton).setOnClickListener { onDoneButtonClicked() }

        // Ui
        updateUI(false)
    }

    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    // endregion

    // region Options Items

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }

        // The home item is not consumed here: the delegate is told, and the super result is still
        // returned.
        return super.onOptionsItemSelected(item)
    }

    // endregion

    // region CropPhotoView

    override fun navigateBack(isModal: Boolean, image:LocalImage?, uri: Uri?) {
        // If either value is null, it counts as a cancel and setResult is not called, so the
        // caller gets the activity's default result.
        if (image == null || uri == null) {
            // Cancelled
        } else {
            // Create the result intent
            val resultIntent = Intent().apply {
                val imageItem = image.toCropImageItem()
                // The original image goes back as JSON of its CropImageItem form, and the cropped
                // file goes back as a Uri extra; callers read them with these two companion keys.
                putExtra(ORIGINAL_IMAGE_ITEM, moshi.adapter(CropImageItem::class.java).toJson(imageItem))
                putExtra(CROPPED_IMAGE_URI, uri)
            }

            setResult(Activity.RESULT_OK, resultIntent)
        }

        // Both branches finish here, using the modal or the plain pop transition as the caller
        // asks.
        finish(if (isModal) ModalPopActivityTransition else PopActivityTransition)
    }

    // endregion

    // region CropLayout.Delegate

    override fun onCroppingSucceeded(croppedBitmap: Bitmap) {
        // With no local image nothing is saved and the delegate is not called.
        val image = localImage ?: return

        launchWithSupervisorScope {
            // The millisecond prefix keeps files from repeated crops of the same image apart; for
            // example, millis 12345 and name "a.jpg" give "cropped_12345_a.jpg".
            val tempFileName = "cropped_${now.millis}_${image.name}"
            val tempFile = photoToFile(image, croppedBitmap, tempFileName)

            // isCropping is not cleared on this path, so the button stays disabled and the
            // indicator stays shown while the delegate handles the file URI.
            delegate.onDoneButtonClicked(Uri.fromFile(tempFile))
        }
    }

    override fun onCroppingFailed(exception: Exception) {
        // The busy state is cleared before the error is shown, so the done button is usable again
        // right away.
        setCropping(false)
        notifyErrorOccurred(null, exception)
    }

    private fun onDoneButtonClicked() {
        // The busy state is set before crop() so the button is already disabled if a second tap
        // comes while the crop runs; the outcome arrives in onCroppingSucceeded or
        // onCroppingFailed.
        setCropping(true)
        findViewById<CropLayout>(R.id.cropLayout).crop()
    }

    // endregion

    // region Private

    private fun setCropping(cropping: Boolean) {
        isCropping = cropping
        updateUI()
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            // The transition has to start before the properties below change, so that it captures
            // both states.
            beginDelayedTransition(ParallelAutoTransition())
        }

        // Done button
        findViewById<FloatingActionButton>(R.id.doneButton).isEnabled = !isCropping

        // Activity indicator
        findViewById<ProgressBar>(R.id.activityIndicator).visibility = if (isCropping) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    // endregion
}
