/*
 * Runs a screen that shows albums of local images and videos as a sectioned grid with filter
 * chips, and lets the user pick items, take a photo, open the system picture or video picker, or
 * crop an image. State is read from dataSource on every access and user actions go to delegate,
 * which is expected to answer with the navigate* methods and updateUI. Activity-result launchers
 * are registered as fields, and their callbacks pass through the companion handlers into
 * onPhotoTaken, onPicturesSelected, onVideosSelected or delegate.onPictureCropped. The final
 * choice is returned as JSON extras in the result intent. dataSource and delegate are lateinit, so
 * both must be assigned before onCreate calls updateUI, or the first access throws.
 */
package app.quanonex.church.choosemedia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.MediaHelper
import app.quanonex.church.common.extension.android.ChoosePictureIntent
import app.quanonex.church.common.extension.android.ChooseVideoIntent
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.graphics.getBitmapSize
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.cropphoto.CropImageItem
import app.quanonex.church.cropphoto.CropPhotoParameters
import app.quanonex.church.cropphoto.CropPhotoViewImpl
import app.quanonex.church.cropphoto.toLocalImage
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.model.Album
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.repository.AlbumRepository
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers

class ChooseMediaViewImpl : DonkeyBaseActivity(R.layout.view_choose_media),
    ChooseMediaView,
    EasyRecyclerView.DataSource,
    EasyRecyclerView.Delegate {

    /**
     * Extra keys of the result intent this screen returns; CROPPED_IMAGE_URI is also the key read
     * from the crop screen's result.
     */
    companion object {
        const val CHOSEN_MEDIA_ITEMS = "chosenMediaItems"
        const val CHOSEN_IMAGE_ITEM = "chosenImageItem"
        const val CROPPED_IMAGE_URI = "croppedImageUri"

        /**
         * takenPicture and currentPicturePath are set in openCameraIfPossible before the camera
         * starts, so a null takenPicture ends here with no effect. On success the bitmap is
         * measured so the returned image carries real width and height. On failure or cancel the
         * uri created for the photo is deleted through the content resolver.
         */
        private fun handleTakePictureResult(impl: ChooseMediaViewImpl, isSuccess: Boolean) {
            val imageResult = impl.takenPicture ?: return
            if (isSuccess) {
                impl.notifyGalleryAppLegacy(impl.currentPicturePath)
                val size = getBitmapSize(impl, imageResult.uri, false)
                val imageExtra = imageResult.copy(
                    width = size.width,
                    height = size.height
                )
                impl.onPhotoTaken(imageExtra)
            } else {
                impl.contentResolver.delete(imageResult.uri, null, null)
            }
        }

        private fun handleSelectPictureResult(impl: ChooseMediaViewImpl, result: ActivityResult) {
            // A cancelled picker is ignored; toLocalImages comes into scope through
            // with(AlbumRepository) and gets the raw result data, which may be null.
            if (result.resultCode != Activity.RESULT_OK) return
            impl.onPicturesSelected(with(AlbumRepository) { impl.toLocalImages(result.data) })
        }

        private fun handleSelectVideoResult(impl: ChooseMediaViewImpl, result: ActivityResult) {
            if (result.resultCode != Activity.RESULT_OK) return
            impl.onVideosSelected(with(AlbumRepository) { impl.toLocalVideos(result.data) })
        }

        /**
         * Both the parsed original image and the cropped uri must be present; if either is
         * missing, or the JSON fails to parse (the stack trace is printed and null is used), the
         * crop result is dropped silently.
         */
        private fun handleCropPhotoResult(impl: ChooseMediaViewImpl, result: ActivityResult) {
            val intent = result.data
            if (result.resultCode == Activity.RESULT_OK && intent != null) {
                val image = intent.getStringExtra("originalImageItem")
                    ?.let {
                        try {
                            moshi.adapter(CropImageItem::class.java).fromJson(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    }
                    ?.toLocalImage()
                val croppedImageUri: Uri? = intent.getParcelableExtra(CROPPED_IMAGE_URI)
                if (image != null && croppedImageUri != null) {
                    // Unlike the other handlers, this goes straight to the delegate rather than
                    // through an on* method.
                    impl.delegate.onPictureCropped(image, croppedImageUri)
                }
            }
        }
    }

    override lateinit var dataSource: ChooseMediaView.DataSource
    override lateinit var delegate: ChooseMediaView.Delegate
    /**
     * Parsed once on first access and cached by lazy; malformed JSON gives null. The extra is
     * removed from the intent after this read even when it was absent.
     */
    override val parameters: ChooseMediaParameters? by lazy {
        intent?.let { activityIntent ->
            activityIntent.getStringExtra("parameters")?.let {
                try {
                    moshi.adapter(ChooseMediaParameters::class.java).fromJson(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }.also { activityIntent.removeExtra("parameters") }
        }
    }
    /**
     * These getters query dataSource on each access, so every read reflects its current state.
     */
    private val albums: List<Album>
        get() = dataSource.albums()

    private val canSelectMultiple: Boolean
        get() = dataSource.canSelectMultiple()

    private val filterResult: List<Album>
        get() = dataSource.filterResult()

    /**
     * Holds the photo entry created before the camera launch, so the result callback knows which
     * uri to keep or delete.
     */
    private var takenPicture: LocalImage? = null

    private val selectedImagesOrVideos: List<LocalImageOrVideo>
        get() = dataSource.selectedImagesOrVideos()

    /**
     * Launchers are registered as field initialisers because the Activity Result API requires
     * registration before the activity is started.
     */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { isSuccess -> handleTakePictureResult(this, isSuccess) }
    private val selectPictureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleSelectPictureResult(this, result) }
    private val selectVideoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleSelectVideoResult(this, result) }
    private val cropPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleCropPhotoResult(this, result) }
    /**
     * Filled by the createPhoto callback and handed to notifyGalleryAppLegacy once the photo
     * succeeds.
     */
    private var currentPicturePath: String? = null
    /**
     * A filter counts as active only when the filtered list differs in size from all albums, for
     * example 2 of 5 albums gives true. A filter that keeps every album gives false, so no chip is
     * shown as checked.
     */
    private val isFilterEnabled: Boolean
        get() = albums.size != filterResult.size

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private fun openCameraIfPossible() {
        // Runs on the main dispatcher so the permission request, the launcher call and any error
        // message happen on the UI thread.
        launchWithSupervisorScope(Dispatchers.Main) {
            val isGranted = askPermission(AndroidPermission.CAMERA)
            if (isGranted) {
                try {
                    // The also block launches the camera before the assignment finishes; if
                    // createPhoto or launch throws, takenPicture keeps its old value and the error
                    // is reported.
                    takenPicture = MediaHelper.createPhoto(this@ChooseMediaViewImpl) { photoPath ->
                        currentPicturePath = photoPath
                    }.also { image ->
                        takePictureLauncher.launch(image.uri)
                    }
                } catch (e: Exception) {
                    notifyErrorOccurred(null, e)
                }
            } else {
                notifyInformationMessage(
                    InformationMessageType.ANDROID_CAMERA_PERMISSION_DENIED
                )
            }
        }
    }

    private fun openPicturePickerIfPossible(canSelectMultiple: Boolean) {
        launchWithSupervisorScope(Dispatchers.Main) {
            val isGranted = askPermission(AndroidPermission.READ_EXTERNAL_STORAGE)
            if (isGranted) {
                // The chooser title is plural only when multiple selection is allowed.
                val title = getString(if (canSelectMultiple) R.string.select_pictures else R.string.select_a_picture)
                val intent = ChoosePictureIntent(canSelectMultiple)
                selectPictureLauncher.launch(
                    Intent.createChooser(
                        intent,
                        title
                    )
                )
            } else {
                notifyInformationMessage(
                    InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED
                )
            }
        }
    }

    private fun openVideoPickerIfPossible(canSelectMultiple: Boolean) {
        launchWithSupervisorScope(Dispatchers.Main) {
            val isGranted = askPermission(AndroidPermission.READ_EXTERNAL_STORAGE)
            if (isGranted) {
                val intent = ChooseVideoIntent(canSelectMultiple)
                // Video pickers always use the plural title, whatever canSelectMultiple is.
                val title = getString(R.string.select_videos)
                selectVideoLauncher.launch(
                    Intent.createChooser(
                        intent,
                        title
                    )
                )
            } else {
                notifyInformationMessage(
                    InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED
                )
            }
        }
    }

    /**
     * Chips are rebuilt only when their count differs from the album count. With an equal count,
     * the existing chips and their checked states are kept even if album names changed.
     */
    private fun updateChipsIfNeeded() {
        if (findViewById<ChipGroup>(R.id.filterChipGroup).childCount == albums.size) return
        findViewById<ChipGroup>(R.id.filterChipGroup).removeAllViews()
        for (album in albums) {
            val chip = Chip(this, null)
            // Each chip gets its own drawable created from the filter style; the chip is then
            // added to the group in album order.
            val drawable = ChipDrawable.createFromAttributes(
                this,
                null,
                0,
                R.style.Chip_FilterDrawable
            )
            chip.setChipDrawable(drawable)
            chip.setTextAppearanceResource(R.style.Chip_Primary)
            chip.setOnCheckedChangeListener { _, _ ->
                delegate.onFilterChanged(album)
            }
            chip.setText(album.name)
            // A chip is checked by matching album names against the filtered albums, so two albums
            // with the same name share one checked state.
            chip.isChecked = if (isFilterEnabled) {
                filterResult.map { it.name }.contains(album.name)
            } else {
                false
            }
            findViewById<ChipGroup>(R.id.filterChipGroup).addView(chip)
        }
    }

    /**
     * Parameters travel as Moshi JSON; the crop screen's answer arrives in handleCropPhotoResult
     * via cropPhotoLauncher.
     */
    override fun navigateToCropPhotoPage(parameters: CropPhotoParameters) {
        val intent = Intent(this, CropPhotoViewImpl::class.java)
            .putParameters(
                moshi.adapter(CropPhotoParameters::class.java).toJson(parameters)
            )
        cropPhotoLauncher.launch(intent)
        overridePendingTransition(PushActivityTransition)
    }

    override fun navigateBack() {
        finish(ModalPopActivityTransition)
    }

    /**
     * Sends one image as ChooseMediaItem JSON together with the cropped uri, then closes with the
     * modal pop transition.
     */
    override fun navigateBack(localImage: LocalImage, croppedImageUri: Uri) {
        val intent = Intent().apply {
            val chooseMediaItem = localImage.toChooseMediaItem()
            putExtra(CHOSEN_IMAGE_ITEM, moshi.adapter(ChooseMediaItem::class.java).toJson(chooseMediaItem))
            putExtra(CROPPED_IMAGE_URI, croppedImageUri)
        }
        setResult(RESULT_OK, intent)
        navigateBack()
    }

    override fun navigateBack(selectedImagesOrVideos: List<LocalImageOrVideo>) {
        val intent = Intent().apply {
            val result = selectedImagesOrVideos.map { it.toChooseMediaItem() }
            // A parameterized List type is built because the element type of a generic list is
            // erased at runtime and Moshi needs it to pick the adapter.
            val type = Types.newParameterizedType(List::class.java, ChooseMediaItem::class.java)
            val adapter: JsonAdapter<List<ChooseMediaItem>> = moshi.adapter(type)
            putExtra(CHOSEN_MEDIA_ITEMS, adapter.toJson(result))
        }
        setResult(RESULT_OK, intent)
        navigateBack()
    }

    override fun navigateToSelectPicturePageIfPossible(canSelectMultiple: Boolean) {
        openPicturePickerIfPossible(canSelectMultiple)
    }

    override fun navigateToSelectVideoPageIfPossible(canSelectMultiple: Boolean) {
        openVideoPickerIfPossible(canSelectMultiple)
    }

    override fun navigateToTakePicturePageIfPossible() {
        openCameraIfPossible()
    }

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return numberOfRowsInSection(section)
    }

    /**
     * Each section is one filtered album, so hidden albums vanish from the grid entirely.
     */
    override fun numberOfSections(recyclerView: EasyRecyclerView): Int {
        return filterResult.size
    }

    /**
     * super is not called, so the screen closes only if the delegate answers with navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(
            R.drawable.ic_close,
            getString(R.string.choose_photo_title)
        )
        findViewById<HorizontalScrollView>(R.id.horizontalScrollView).isHorizontalScrollBarEnabled = false
        findViewById<EasyRecyclerView>(R.id.gridRecyclerView).dataSource = this
        findViewById<EasyRecyclerView>(R.id.gridRecyclerView).delegate = this
        // First render without animation; it sets the loading indicator, reloads the grid and
        // builds the chips.
        updateUI(false)
    }

    /**
     * The choose_media menu is inflated only in multiple-selection mode; otherwise the base menu
     * is used.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return if (canSelectMultiple) {
            menuInflater.inflate(R.menu.choose_media, menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.finishMenuItem -> delegate.onFinishButtonClicked()
        }
        // Both handled ids still reach super, and its return value is passed back.
        return super.onOptionsItemSelected(item)
    }

    override fun onPhotoTaken(localImage: LocalImage) {
        delegate.onPictureTaken(localImage)
    }

    override fun onPicturesSelected(localImages: List<LocalImage>) {
        delegate.onPicturesSelected(localImages)
    }

    override fun onRowSelected(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath
    ) {
        // A tap outside the current data finds no item and is ignored.
        val localImage = localImageOrVideoForIndexPath(indexPath) ?: return
        delegate.onLocalImageOrVideoSelected(localImage)
    }

    override fun prepareViewHolderForDisplay(
        recyclerView: EasyRecyclerView,
        viewHolder: BetterViewHolder,
        indexPath: IndexPath
    ) {
        val mediaItem = localImageOrVideoForIndexPath(indexPath) ?: return
        // Selection is matched by uri, not by object identity.
        val isSelected = selectedImagesOrVideos.find { it.uri == mediaItem.uri } != null
        when (viewHolder) {
            is SelectOrTakeMediaViewHolder ->
                viewHolder.updateWith(mediaItem as LocalImage, canSelectMultiple)
            is LocalImageOrVideoViewHolder ->
                viewHolder.updateWith(mediaItem, canSelectMultiple, isSelected)
        }
    }

    override fun onVideosSelected(localVideos: List<LocalVideo>) {
        delegate.onVideosSelected(localVideos)
    }

    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        // The id is the item's hashCode; an index outside the data gives null, whose hashCode is
        // 0.
        return localImageOrVideoForIndexPath(indexPath).hashCode().toLong()
    }

    override fun stableIdForSectionHeader(recyclerView: EasyRecyclerView, section: Int): Long {
        // Section header ids come from the album name, or 0 when the section is out of range.
        return titleForSection(section).hashCode().toLong()
    }

    override fun titleForHeaderInSection(section: Int): String? {
        return titleForSection(section)
    }

    override fun updateUI(animate: Boolean) {
        // Called by the delegate after each state change; the whole grid is reloaded, not just the
        // rows that changed.
        findViewById<ProgressBar>(R.id.activityIndicator).isVisible = isLoading
        findViewById<EasyRecyclerView>(R.id.gridRecyclerView).notifyDataSetChanged()
        updateChipsIfNeeded()
    }

    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int
    ): BetterViewHolder {
        // View types are layout ids, so the id returned by viewTypeForRow picks the holder class
        // directly.
        return when (viewType) {
            R.layout.row_select_or_take_media -> SelectOrTakeMediaViewHolder(itemView)
            else -> LocalImageOrVideoViewHolder(itemView)
        }
    }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        // Items whose name is one of these three action names become select or take tiles; every
        // other item, including a missing one, gets the media row layout.
        return when (localImageOrVideoForIndexPath(indexPath)?.name) {
            "SELECT_PICTURE", "SELECT_VIDEO", "TAKE_PICTURE" -> R.layout.row_select_or_take_media
            else -> R.layout.row_local_image_or_video
        }
    }

    /**
     * getOrNull on both levels turns any out-of-range section or row into null instead of
     * throwing.
     */
    private fun localImageOrVideoForIndexPath(indexPath: IndexPath): LocalImageOrVideo? {
        return filterResult.getOrNull(indexPath.section)?.localImagesOrVideos?.getOrNull(indexPath.row)
    }

    private fun numberOfRowsInSection(section: Int): Int {
        // An out-of-range section reports 0 rows.
        return filterResult.getOrNull(section)?.localImagesOrVideos?.size ?: 0
    }

    private fun titleForSection(section: Int): String? {
        return filterResult.getOrNull(section)?.name
    }
}
