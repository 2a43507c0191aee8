/*
 * Drives a media picker page. It reads albums from AlbumRepository, removes GIFs and MP4s when the
 * page parameters say so, and narrows the albums by a filter of chosen albums. It then prepends
 * take-picture, select-picture and select-video tiles to the first album shown. The view pulls
 * data through the DataSource getters and reports taps through the Delegate callbacks. Every
 * assignment to the selection, the shown albums or the loading flag calls view.notifyDataChanged.
 * The multi-select flag, both exclusion flags and the selection survive recreation through the
 * saved bundle, with the selection stored as JSON.
 */
package app.quanonex.church.choosemedia

import android.content.res.Resources
import android.net.Uri
import androidx.annotation.Keep
import app.quanonex.church.R
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.common.extension.core.toggle
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.cropphoto.CropPhotoParameters
import app.quanonex.church.cropphoto.toCropImageItem
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.donkey.InformationMessageType
import app.quanonex.church.model.Album
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.MimeType
import app.quanonex.church.repository.AlbumRepository
import app.quanonex.church.repository.SessionRepositorySubject
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers

/**
 * Serves as the view's data source and delegate, which the second init block sets. It observes the
 * repository from onViewCreate until onViewDestroy.
 */
class ChooseMediaController(
    private val view: ChooseMediaView,
    private val albumRepository: AlbumRepository,
    private val resources: Resources,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject),
    ChooseMediaView.DataSource,
    ChooseMediaView.Delegate,
    AlbumRepository.Observer {

    /**
     * Returns the albums left after exclusion; the view's displayed list comes from filterResult
     * instead.
     */
    override fun albums(): List<Album> = albums

    override fun selectedImagesOrVideos(): List<LocalImageOrVideo> = fileSelection

    override fun canSelectMultiple(): Boolean = _canSelectMultiple

    /**
     * Holds the filtered albums, with the tiles prepended to the first album only.
     */
    override fun filterResult(): List<Album> = _filterResult

    override fun isLoading(): Boolean = _isLoading

    override fun onBackButtonClicked() = view.navigateBack()

    /**
     * After the chosen albums change, filterAlbums rebuilds the shown list, matching albums by
     * name rather than by instance.
     */
    override fun onFilterChanged(album: Album) {
        filter = filter.toggle(album)

        filterAlbums()
    }


    override fun onFinishButtonClicked() = notifyMediaSelectedAndNavigateBack()

    /**
     * Success and failure both rebuild from the repository's current albums. initialiseAlbums
     * finishes by clearing the loading flag, so the loading state ends either way.
     */
    override fun onLoadingAlbumsFailed(exception: Exception) {
        initialiseAlbums()
    }

    override fun onLoadingAlbumsSucceeded(albums: List<Album>) {
        initialiseAlbums()
    }

    override fun onLocalImageOrVideoSelected(localImageOrVideo: LocalImageOrVideo) =
        localImageOrVideoSelected(localImageOrVideo)

    /**
     * Returns both the original image and its cropped uri to the caller.
     */
    override fun onPictureCropped(localImage: LocalImage, croppedImageUri: Uri) {
        view.navigateBack(localImage, croppedImageUri)
    }

    override fun onPictureTaken(localImage: LocalImage) = photoTaken(localImage)

    /**
     * distinctBy keeps the earlier entry when a uri repeats. In single-select only the first
     * picture goes to cropping, and an empty list returns without navigating.
     */
    override fun onPicturesSelected(localImages: List<LocalImage>) {
        if (_canSelectMultiple) {
            fileSelection = (fileSelection + localImages).distinctBy { it.uri }
            notifyMediaSelectedAndNavigateBack()
        } else {
            val localImage = localImages.firstOrNull() ?: return
            navigateToCropPhotoPage(localImage)
        }
    }

    /**
     * Videos are merged and returned whether or not multi-select is on.
     */
    override fun onVideosSelected(localVideos: List<LocalVideo>) {
        fileSelection = (fileSelection + localVideos).distinctBy { it.uri }
        notifyMediaSelectedAndNavigateBack()
    }

    /**
     * The observer is registered before the permission request and the first rebuild, so a load
     * started by a granted permission reaches the callbacks. initialiseAlbums first shows whatever
     * the repository already holds.
     */
    override fun onViewCreate() {
        super.onViewCreate()
        albumRepository.addObserver(this)
        askExternalStoragePermissionIfNeeded()
        initialiseAlbums()
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        albumRepository.removeObserver(this)
    }


    /**
     * Every resume asks for a reload when storage permission is held, so media added while the
     * page was hidden gets picked up.
     */
    override fun onViewResume() {
        super.onViewResume()
        loadAlbumsIfAllowed()
    }

    /**
     * Missing keys fall back to the same defaults as the parameters path: multi-select on, GIFs
     * and videos kept. Restored values replace whatever came from view.parameters.
     */
    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle
        _canSelectMultiple = if (bundle.containsKey("canSelectMultiple")) {
            bundle.get("canSelectMultiple") as Boolean
        } else true
        excludeGIFs = if (bundle.containsKey("excludeGIFs")) {
            bundle.get("excludeGIFs") as Boolean
        } else false
        excludeVideos = if (bundle.containsKey("excludeVideos")) {
            bundle.get("excludeVideos") as Boolean
        } else false
        // The selection is stored as JSON, as the list of items the page passes
        val selectionJson = if (bundle.containsKey("selectedImagesOrVideos")) {
            bundle.getString("selectedImagesOrVideos", null)
        } else null
        // A parse failure is printed and then rethrown, so the restore fails instead of losing the
        // selection. A null parse result becomes an empty selection.
        val restoredSelection = selectionJson?.let { json ->
            try {
                moshi.adapter<List<ChooseMediaItem>>(chooseMediaItemListType).fromJson(json)
            } catch (exception: Exception) {
                exception.printStackTrace()
                throw exception
            }
        }
        fileSelection = restoredSelection?.toLocalImagesOrVideos() ?: emptyList()
    }

    /**
     * Writes the four keys that onViewRestore reads. The selection goes through toChooseMediaItems
     * and the same Moshi list type, so save and restore agree.
     */
    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        state.bundle.putBoolean("canSelectMultiple", _canSelectMultiple)
        state.bundle.putBoolean("excludeGIFs", excludeGIFs)
        state.bundle.putBoolean("excludeVideos", excludeVideos)
        state.bundle.putString(
            "selectedImagesOrVideos",
            moshi.adapter<List<ChooseMediaItem>>(chooseMediaItemListType).toJson(fileSelection.toChooseMediaItems())
        )
    }

    /**
     * The three tile checks run before the selection branch, so those taps only navigate.
     */
    private fun localImageOrVideoSelected(localImageOrVideo: LocalImageOrVideo) {
        if (localImageOrVideo is LocalImage && localImageOrVideo.isTakePicture) {
            view.navigateToTakePicturePageIfPossible()
        } else if (localImageOrVideo is LocalImage && localImageOrVideo.isSelectPicture) {
            view.navigateToSelectPicturePageIfPossible(_canSelectMultiple)
        } else if (localImageOrVideo is LocalImage && localImageOrVideo.isSelectVideo) {
            view.navigateToSelectVideoPageIfPossible(_canSelectMultiple)
        } else {
            // A tap toggles the item. An existing entry with the same uri is passed to toggle, so
            // the stored instance is the one removed. The limit blocks only additions: with 25
            // selected, a new item makes 26 > 25 and shows an error, while tapping one of the 25
            // still deselects it.
            if (_canSelectMultiple) {
                val alreadySelected =
                    fileSelection.firstOrNull { it.uri == localImageOrVideo.uri }
                val nextSelectMultipleMediaSize = fileSelection.size + 1
                if (alreadySelected == null && nextSelectMultipleMediaSize > SELECT_MULTIPLE_MEDIA_LIMIT) {
                    view.notifyErrorOccurred(ErrorMessageType.SELECT_MULTIPLE_MEDIA_LIMIT_EXCEEDED)
                    return
                }
                fileSelection = fileSelection.toggle(alreadySelected ?: localImageOrVideo)
            } else {
                // In single-select a tapped video does nothing; only images go on to cropping.
                if (localImageOrVideo is LocalImage) {
                    navigateToCropPhotoPage(localImageOrVideo)
                }
            }
        }
    }

    private fun navigateToCropPhotoPage(localImage: LocalImage) {
        val parameters = CropPhotoParameters(localImage.toCropImageItem())
        view.navigateToCropPhotoPage(parameters)
    }

    private fun notifyMediaSelectedAndNavigateBack() {
        view.navigateBack(fileSelection)
    }

    /**
     * Outside multi-select, a taken photo goes to cropping just like a tapped image.
     */
    private fun photoTaken(localImage: LocalImage) {
        if (_canSelectMultiple) {
            // A taken photo is merged into the current selection.
            fileSelection = (fileSelection + localImage).distinctBy { it.uri }
            notifyMediaSelectedAndNavigateBack()
        } else {
            navigateToCropPhotoPage(localImage)
        }
    }

    /**
     * It asks only when permission is not yet held. A grant starts loading at once instead of
     * waiting for the next resume. A denial shows an information message and loads nothing.
     */
    private fun askExternalStoragePermissionIfNeeded() {
        launchWithSupervisorScope {
            if (!view.hasPermission(externalStoragePermission)) {
                val hasPermission = view.askPermission(externalStoragePermission)
                if (hasPermission) {
                    loadAlbumsIfAllowed()
                } else {
                    view.notifyInformationMessage(InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED)
                }
            }
        }
    }

    /**
     * The loading flag turns on only when the repository has no albums yet, so a reload over
     * cached albums shows them without a loading state. On error the flag is cleared here.
     * Otherwise initialiseAlbums clears it when the repository callbacks run.
     */
    private fun loadAlbumsIfAllowed() {
        launchWithSupervisorScope(Dispatchers.Default) {
            if (view.hasPermission(externalStoragePermission)) {
                val albums = albumRepository.albums
                _isLoading = albums.isEmpty()
                try {
                    albumRepository.loadAlbums()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    _isLoading = false
                }
            }
        }
    }

    /**
     * The tiles use an empty uri and -1 as their date, and are prepended only to the first album shown. The
     * video tile is left out when videos are excluded.
     */
    private fun albumWithExtraItems(album: Album): Album {
        val takePicture = LocalImage(
            bucketName = album.name,
            name = "TAKE_PICTURE",
            mimeType = MimeType.JPEG,
            uri = Uri.parse(""),
            dateTakenInMillis = -1
        )

        val selectPicture = LocalImage(
            bucketName = album.name,
            name = "SELECT_PICTURE",
            mimeType = MimeType.JPEG,
            uri = Uri.parse(""),
            dateTakenInMillis = -1
        )

        val selectVideo = LocalImage(
            bucketName = album.name,
            name = "SELECT_VIDEO",
            mimeType = MimeType.JPEG,
            uri = Uri.parse(""),
            dateTakenInMillis = -1
        )

        // The order is take picture, select picture, select video, then the album's own items. For
        // an album of 10 items this gives 13 entries, or 12 when videos are excluded. All three
        // tiles share JPEG and an empty uri and differ only in name.
        val listOfPictureAndVideo = if (!excludeVideos) {
            listOf(takePicture, selectPicture, selectVideo)
        } else listOf(takePicture, selectPicture)

        return Album(
            name = album.name,
            localImagesOrVideos = listOfPictureAndVideo + album.localImagesOrVideos
        )
    }

    /**
     * Both values are assigned in the init block below.
     */
    private val externalStoragePermission: AndroidPermission
    private val parameters: ChooseMediaParameters?

    init {
        externalStoragePermission = AndroidPermission.READ_EXTERNAL_STORAGE
        parameters = view.parameters
    }

    /**
     * These initialisers read parameters, so they must stay after the init block that assigns it.
     */
    private var _canSelectMultiple = parameters?.canSelectMultiple ?: true

    private var excludeGIFs = parameters?.excludeGIFs ?: false

    private var excludeVideos = parameters?.excludeVideos ?: false

    /**
     * The initial selection comes from the page parameters. Every assignment, even of an equal
     * list, calls notifyDataChanged.
     */
    private var fileSelection: List<LocalImageOrVideo> =
        parameters?.chooseMediaItems?.toLocalImagesOrVideos() ?: emptyList()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * Holds the repository albums after exclusion, with albums that became empty dropped.
     */
    private var albums = listOf<Album>()

    /**
     * Holds the albums the user chose to show, compared by name. An empty list means all albums
     * are shown.
     */
    private var filter: List<Album> = listOf()

    private var _filterResult = listOf<Album>()
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var _isLoading = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * This runs after every property is initialised, so the view calls back only into a fully
     * built controller.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }

    /**
     * For example, an album holding only GIFs is dropped when excludeGIFs is set. The filter is
     * checked against the new albums before filterAlbums runs, so it never names an album that has
     * gone.
     */
    private fun initialiseAlbums() {
        launchWithSupervisorScope(Dispatchers.Default) {
            val albums = albumRepository.albums.map {
                Album(it.name, it.localImagesOrVideos.excludeFilesIfNeeded())
            }.filter { it.localImagesOrVideos.isNotEmpty() }

            this@ChooseMediaController.albums = albums

            resetFilterIfNeeded()

            filterAlbums()

            _isLoading = false
        }
    }

    /**
     * The filter for excludeVideos removes only MimeType.MP4 items; other types pass unless they
     * are GIFs that are excluded.
     */
    fun List<LocalImageOrVideo>.excludeFilesIfNeeded(): List<LocalImageOrVideo> {
        return filter {
            when (it.mimeType) {
                MimeType.GIF -> !excludeGIFs
                MimeType.MP4 -> !excludeVideos
                else -> true
            }
        }
    }

    /**
     * With an empty filter every album is shown. When no album matches, or none exist, one empty
     * album named by R.string.camera is added. That keeps first() from throwing and still shows
     * the tiles.
     */
    private fun filterAlbums() {
        launchWithSupervisorScope(Dispatchers.Default) {
            val filterAlbumNames = filter.map { it.name }
            val allAlbumsFiltered =
                if (filter.isEmpty()) albums else albums.filter { it.name in filterAlbumNames }
            val filterAlbumsIncludingTakePhotoOption = if (allAlbumsFiltered.isEmpty()) {
                allAlbumsFiltered + Album(resources.getString(R.string.camera), emptyList())
            } else allAlbumsFiltered
            val firstAlbum = filterAlbumsIncludingTakePhotoOption.first()
            val firstAlbumWithExtraOptions = albumWithExtraItems(firstAlbum)
            val filterResult = filterAlbumsIncludingTakePhotoOption.replaceElement(
                0,
                firstAlbumWithExtraOptions
            )

            _filterResult = filterResult
        }
    }

    /**
     * The whole filter is cleared if any chosen name is missing. For example, with A and B chosen
     * and only A remaining, the filter empties and all albums show.
     */
    private fun resetFilterIfNeeded() {
        val albumNames = albums.map { it.name }
        val filterResetNeeded = filter.map { it.name }.any { it !in albumNames }
        if (filterResetNeeded) {
            filter = listOf()
        }
    }

    @Keep
    companion object {

        /**
         * This is the largest selection size allowed in multi-select; taps that would go past it
         * are rejected.
         */
        const val SELECT_MULTIPLE_MEDIA_LIMIT = 25

        /**
         * This type token for List<ChooseMediaItem> is shared by the save and restore adapters.
         */
        private val chooseMediaItemListType = Types.newParameterizedType(List::class.java, ChooseMediaItem::class.java)

    }

}
