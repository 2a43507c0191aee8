/*
 * Base activity that implements DonkeyView. It shows errors, information and connectivity state in
 * reusable snackbars, and a single dialog when the session is invalidated. It launches the media
 * and PDF pickers and passes their results to open hooks that subclasses override. It navigates to
 * the other screens and saves downloads, using MediaStore on Android Q and later, or the app's
 * external Downloads folder plus DownloadManager before Q. It also compresses picked images,
 * videos and PDFs into one cache directory per CacheType, and it can empty those directories. The
 * snackbars, cache directories and activity-result launchers are all created lazily or at
 * construction, and the activity reuses them for its whole life.
 */
package app.quanonex.church.donkey

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import app.quanonex.church.R
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.appupdate.AppUpdateViewImpl
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.choosemedia.ChooseMediaViewImpl
import app.quanonex.church.choosemedia.getChooseMediaLauncher
import app.quanonex.church.common.extension.android.ChoosePdfIntent
import app.quanonex.church.common.extension.android.OpenAppSettingsIntent
import app.quanonex.church.common.extension.android.OpenBrowserIntent
import app.quanonex.church.common.extension.android.ShowPdfIntent
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.descendants
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.downloadManager
import app.quanonex.church.common.extension.android.findFile
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.graphics.thumbnailForPdf
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.android.notificationManager
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.extension.graphics.getBitmap
import app.quanonex.church.common.extension.graphics.toFile
import app.quanonex.church.common.extension.java.io.copyToDirectory
import app.quanonex.church.common.extension.java.io.createDirectoryIfNotExists
import app.quanonex.church.common.extension.java.io.mimeType
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.extension.material.setFont
import app.quanonex.church.common.extension.material.setIsAllCaps
import app.quanonex.church.common.extension.material.setMaxLines
import app.quanonex.church.common.extension.material.setTintColor
import app.quanonex.church.common.extension.os.isAndroidNougatOrLater
import app.quanonex.church.common.mvc.BaseActivity
import app.quanonex.church.donkey.compressVideo as compressVideoWithVideoCompressor
import app.quanonex.church.common.ui.Dialogs
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.NoActivityTransition
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.Comment
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.Media
import app.quanonex.church.model.MimeType
import app.quanonex.church.model.Post
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.compressFormat
import app.quanonex.church.model.notificationId
import app.quanonex.church.welcome.WelcomeViewImpl
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.destination
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Abstract base for screens. contentLayoutId is passed unchanged to BaseActivity.
 */
@SuppressLint("Registered")
abstract class DonkeyBaseActivity(
    contentLayoutId: Int
): BaseActivity(contentLayoutId), DonkeyView {
    /**
     * Shown with indefinite duration and dismissed only when connectivity returns. While it is
     * visible, showErrorMessageIfPossible and showInformativeMessageIfPossible drop their messages
     * instead of covering it.
     */
    internal val internetConnectionSnackbar by lazy {
        createSnackbar(
            message = getString(R.string.message_no_internet_connection),
            backgroundTintColor = R.color.grey_3,
            tintColor = R.color.colorPrimary,
            duration = Snackbar.LENGTH_INDEFINITE
        )
    }

    /**
     * Created with empty text and reused. Every display sets the text and the action again before
     * show(), so each new error replaces the previous one.
     */
    private val errorSnackbar by lazy {
        createSnackbar(
            message = "",
            backgroundTintColor = R.color.error,
            tintColor = R.color.white,
            duration = Snackbar.LENGTH_LONG
        )
    }

    /**
     * Reused like errorSnackbar, with a custom display time of 4000 ms instead of a Snackbar
     * constant.
     */
    private val informativeSnackbar by lazy {
        createSnackbar(
            message = "",
            backgroundTintColor = R.color.churchSpecificColor,
            tintColor = R.color.white,
            duration = 4000
        )
    }

    /**
     * Created with mkdir on first access. It holds the full-size and thumbnail photo files written
     * by photoToFile and photoToThumbnailFile, and cleanUserOrGroupPictureCache empties it.
     */
    val userOrGroupPictureCacheDir: File by lazy {
        File(cacheDir, "user_or_group_pictures").also { if (!it.exists()) it.mkdir() }
    }
    /**
     * One directory per CacheType. cacheDir() maps the type to its directory, and each directory
     * is created on first use.
     */
    private val postMediaCacheDir by lazy { createDirectoryIfNotExists(cacheDir, "post_media") }
    private val fundraiserMediaCacheDir by lazy { createDirectoryIfNotExists(cacheDir, "fundraiser_media") }
    private val eventMediaCacheDir by lazy { createDirectoryIfNotExists(cacheDir, "event_media") }

    /**
     * Non-null exactly while the session-invalidated dialog is showing. The dismiss listener
     * resets it, so it works as the guard against stacking duplicate dialogs.
     */
    private var sessionInvalidatedDialog: Dialog? = null

    private var snackBarAnchor: View? = null

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires. Canceled results and results
     * without a data uri are ignored.
     */
    private val selectPdfLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode != Activity.RESULT_OK) return@registerForActivityResult

            val uri = activityResult.data?.data ?: return@registerForActivityResult
            // getLocalPdf runs on the IO dispatcher and reports its own failures by returning
            // null. Only a successfully read PDF reaches the onPdfSelected hook.
            launchWithSupervisorScope {
                val localPdf = getLocalPdf(uri)
                localPdf?.let {
                    onPdfSelected(localPdf)
                }
            }
        }

    /**
     * The first callback receives a plain multi-selection. The second receives a single image
     * together with the uri of its cropped version.
     */
    private val chooseMediaLauncher =
        getChooseMediaLauncher(
            { imagesOrVideos -> onPicturesOrVideosSelected(imagesOrVideos) },
            { localImage, croppedImage -> onPictureSelectedAndCropped(localImage, croppedImage) }
        )

    override fun hasPermission(permission: AndroidPermission): Boolean =
        hasAndroidPermission(permission)

    /**
     * requestPermission runs on the main dispatcher. A true result is treated as granted, as
     * askPermissionDownloadAndShowToast relies on.
     */
    override suspend fun askPermission(permission: AndroidPermission): Boolean = withContext(Dispatchers.Main) {
        requestPermission(permission)
    }

    /**
     * Downloads only after storage permission is granted. On denial, the user sees the
     * storage-denied informative message instead.
     */
    override suspend fun askPermissionDownloadAndShowToast(title: String, url: String) {
        if (requestPermission(AndroidPermission.WRITE_EXTERNAL_STORAGE)) {
            downloadAndShowToast(title, url)
        } else {
            // The storage-denied message takes no parameters.
            notifyInformationMessage(InformationMessageType.ANDROID_STORAGE_PERMISSION_DENIED)
        }
    }

    /**
     * Every argument may be null. The action built by notifyErrorOccurredAction is passed to
     * onUiThread, so background callers such as getLocalPdf on the IO dispatcher can report
     * errors.
     */
    override fun notifyErrorOccurred(
        type: ErrorMessageType?,
        e: Exception?,
        messageButtonType: MessageButtonType?,
        callback: (() -> Unit)?
    ) {
        onUiThread(notifyErrorOccurredAction(e, type, messageButtonType, callback))
    }

    override fun notifyInformationMessage(
        informationMessageType: InformationMessageType,
        vararg parameters: String,
        messageButtonType: MessageButtonType?,
        callback: (() -> Unit)?
    ) {
        // The vararg parameters are spread into a new array for the message action.
        onUiThread(
            DonkeyBaseActivityNotifyInformationMessage(
                informationMessageType, this, arrayOf(*parameters), messageButtonType, callback
            )
        )
    }

    //Internet connection SnackBar
    override fun notifyInternetConnectionStateChanged(connected: Boolean) {
        // Show and dismiss go through onUiThread, so connectivity callbacks may arrive from any
        // thread.
        onUiThread {
            if (connected) {
                internetConnectionSnackbar.dismiss()
            } else {
                internetConnectionSnackbar.show()
            }
        }
    }

    /**
     * At most one dialog at a time. It cannot be cancelled, so the only way out is OK, which leads
     * to the welcome page.
     */
    override fun notifySessionInvalidated() {
        onUiThread {
            val dialogAlreadyShowing = sessionInvalidatedDialog != null
            if (dialogAlreadyShowing) return@onUiThread

            sessionInvalidatedDialog = Dialogs.alert(this, message = getString(R.string.message_invalid_session))
                .setPositiveButton(R.string.ok) { _, _ -> navigateToWelcomePage() }
                .setOnDismissListener { sessionInvalidatedDialog = null }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Default no-op hooks for subclasses to override. onPicturesOrVideosSelected, onPdfSelected
     * and onPictureSelectedAndCropped are called from this class's launchers.
     */
    open fun onPicturesOrVideosSelected(localImagesOrVideos: List<LocalImageOrVideo>) {}

    open fun onPicturesSelected(localImages: List<LocalImage>) {}

    open fun onVideosSelected(localVideos: List<LocalVideo>) {}

    open fun onPdfSelected(localPdf: LocalPdf) {}

    open fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) {}

    open fun onPhotoTaken(localImage: LocalImage) {}

    /**
     * Dismisses the session dialog so it is not left attached to the destroyed activity's window.
     */
    override fun onDestroy() {
        super.onDestroy()
        sessionInvalidatedDialog?.dismiss()
    }

    /**
     * A null id is a no-op.
     */
    override fun cancelNotification(id: Int?) {
        if (id == null) return
        notificationManager.cancel(id)
    }

    /**
     * Cancels the single comment notification. On Nougat and later, it also cancels the
     * notification identified by the post's notificationId.
     */
    override fun cancelCommentNotification(post: Post, comment: Comment) {
        notificationManager.cancel(comment.notificationId)

        if (isAndroidNougatOrLater()) {
            val summaryNotificationId = post.notificationId
            notificationManager.cancel(summaryNotificationId)
        }
    }

    override fun cancelAllNotifications() {
        notificationManager.cancelAll()
    }

    /**
     * Parameters are serialized to JSON with moshi before being attached. Null parameters pass
     * null to putParameters. The modal transition is applied right after launching.
     */
    override fun navigateToChooseMediaPage(parameters: ChooseMediaParameters?) {
        chooseMediaLauncher.launch(
            Intent(this, ChooseMediaViewImpl::class.java).putParameters(
                parameters?.let {
                    moshi.adapter(ChooseMediaParameters::class.java).toJson(it)
                }
            ),
            null
        )
        overridePendingTransition(ModalPushActivityTransition)
    }

    /**
     * Shows a system chooser titled "PDF" over ChoosePdfIntent. The result comes back through
     * selectPdfLauncher.
     */
    override fun navigateToSelectPdfPage() {
        selectPdfLauncher.launch(
            Intent.createChooser(
                ChoosePdfIntent(),
                "PDF"
            ),
            null
        )
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task, so Back cannot return to screens
     * opened before.
     */
    override fun navigateToWelcomePage() {
        startActivity(
            WelcomeViewImpl::class,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            NoActivityTransition
        )
    }

    /**
     * Hides the keyboard before leaving. Parameters are passed to the started activity as a moshi
     * JSON string.
     */
    override fun navigateToMainPage(
        parameters: MainParameters?,
        transactionType: TransactionType?,
        intentFlagType: IntentFlagType?
    ) {
        hideKeyboard()
        startActivity(
            MainViewImpl::class,
            moshi.adapter(MainParameters::class.java).toJson(parameters),
            intentFlagType,
            transactionType
        )
    }

    override fun navigateToAppSettingsPage() {
        startActivity(OpenAppSettingsIntent(this))
    }

    /**
     * The handler is forwarded to startActivity as given, and no transition animation is used.
     */
    override fun navigateToUpdateAppPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(
            AppUpdateViewImpl::class,
            controllerPreparationHandler,
            NoActivityTransition
        )
    }

    /**
     * Runs on the IO dispatcher, and key becomes the file's display name. From Q on, a MediaStore
     * Downloads row is inserted first and the stream is written into it, with null returned if the
     * insert fails. Before Q, the stream is written to legacyDownloadDir and insertFile then
     * registers the file and returns a FileProvider uri.
     */
    override suspend fun saveFile(inputStream: InputStream, key: String): Uri? = withContext(Dispatchers.IO) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            // Before Q the content is written first, so the download is registered with its final
            // length.
            File(legacyDownloadDir(), key).outputStream().use { outputStream -> inputStream.copyTo(outputStream) }
            return@withContext insertFile(key)
        }
        val uri = insertFile(key) ?: return@withContext null
        contentResolver.openOutputStream(uri)?.use { outputStream -> inputStream.copyTo(outputStream) }
        uri
    }

    /**
     * Takes the first external files directory for Downloads and falls back to getExternalFilesDir
     * when the array has no first entry. saveFile and fileUriLegacyAndNotifyDownloadManager both
     * use it, so they agree on the path.
     */
    private fun legacyDownloadDir(): File? =
        ContextCompat.getExternalFilesDirs(this, Environment.DIRECTORY_DOWNLOADS)
            .firstOrNull() ?: getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Writes to the user/group picture cache under a "fullSize_" prefix. For example, an image
     * named a.jpg becomes fullSize_a.jpg, compressed in the image's own compressFormat.
     */
    override suspend fun photoToFile(
        localImage: LocalImage,
        imageUri: Uri
    ) = compressImage(userOrGroupPictureCacheDir, imageUri, fileNameForFullSizePhoto(localImage), localImage.compressFormat)

    /**
     * Variant for an already decoded bitmap, where the caller chooses the file name.
     */
    suspend fun photoToFile(
        localImage: LocalImage,
        bitmap: Bitmap,
        fileName: String
    ) = compressImage(userOrGroupPictureCacheDir, bitmap, fileName, localImage.compressFormat)

    /**
     * imageUri must use the file scheme, because toFile rejects other schemes. The bitmap is
     * scaled and center-cropped to a square of thumbnail_size on each side, then saved as
     * thumbnail_<name>.
     */
    override suspend fun photoToThumbnailFile(
        localImage: LocalImage,
        imageUri: Uri
    ): File {
        val thumbnailSize = dimen(R.dimen.thumbnail_size)
        val decodedBitmap = BitmapFactory.decodeFile(imageUri.toFile().path)
        val thumbnail = ThumbnailUtils.extractThumbnail(decodedBitmap, thumbnailSize, thumbnailSize)

        return compressImage(userOrGroupPictureCacheDir, thumbnail, fileNameForThumbnailPhoto(localImage), localImage.compressFormat)
    }

    /**
     * If no app can handle the browser intent, an informative snackbar shows cannot_open_link
     * instead of throwing.
     */
    override fun openUrl(url: String) {
        val internetBrowserIntent = OpenBrowserIntent(url)
        val errorMessage = getString(R.string.cannot_open_link)
        startActivityIfPossible(
            intent = internetBrowserIntent,
            messageIfFailedToOpenIntent = errorMessage
        )
    }

    /**
     * From Q on, searches MediaStore Downloads for a row whose name matches remotePdf.key. Before
     * Q, it checks the app's Downloads folder. Either way it returns null when nothing is found,
     * and it finds files saved through saveFile with the same key.
     */
    override fun pdfUri(remotePdf: RemotePdf): Uri? {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            contentResolver.findFile(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                remotePdf.key
            )
        } else {
            fileUriLegacyIfFound(remotePdf.key)
        }
    }

    /**
     * Catches any exception and reports it as an untyped error. navigateToShowPdfPage catches only
     * ActivityNotFoundException and shows an informative message instead.
     */
    @Suppress("TooGenericExceptionCaught")
    override fun openPdf(uri: Uri) {
        try {
            startActivity(ShowPdfIntent(uri))
        } catch (exception: Exception) {
            notifyErrorOccurred(null, exception)
        }
    }

    override fun navigateToShowPdfPage(localPdf: LocalPdf) {
        val intent = ShowPdfIntent(localPdf.uri)
        startActivityIfPossible(
            intent = intent,
            messageIfFailedToOpenIntent = getString(R.string.cannot_open_pdf)
        )
    }

    override fun isMainPageCreated(): Boolean {
        // Requires the application class to be app.quanonex.church.Application.
        return (application as app.quanonex.church.Application).isMainActivityCreated()
    }

    override fun isMainPageActive(): Boolean {
        return (application as app.quanonex.church.Application).isMainActivityActive()
    }

    /**
     * Open so subclasses can choose the snackbar anchor and container. Each value is read only
     * once, when its lazy snackbar is first created, so later changes do not move existing
     * snackbars.
     */
    open fun getSnackBarAnchor(): View? {
        return snackBarAnchor
    }

    open fun getSnackBarContainer(): View {
        return contentView
    }

    /**
     * The background color is resolved with color() here, while tintColor is passed to
     * setTintColor as a resource id. Text is capped at four lines.
     */
    @SuppressLint("ShowToast")
    private fun createSnackbar(message: String, backgroundTintColor: Int, tintColor: Int, duration: Int): Snackbar {
        return Snackbar.make(getSnackBarContainer(), message, duration)
            .setAnchorView(getSnackBarAnchor())
            .setBackgroundTint(color(backgroundTintColor))
            .setTintColor(tintColor)
            .setIsAllCaps(false)
            .setFont(R.font.lato_semibold)
            .setMaxLines(4)
    }

    /**
     * The "thumbnail_" and "fullSize_" prefixes keep a thumbnail and a full-size file of the same
     * image from overwriting each other in the shared directory.
     */
    private fun fileNameForThumbnailPhoto(localImage: LocalImage): String {
        return "thumbnail_${localImage.name}"
    }

    private fun fileNameForFullSizePhoto(localImage: LocalImage): String {
        return "fullSize_${localImage.name}"
    }

    // Compresses the image into a file named fileName inside cacheDir
    private suspend fun compressImage(cacheDir: File, uri: Uri, fileName: String, compressFormat: Bitmap.CompressFormat): File {
        // uri must be a file uri, because toFile rejects other schemes.
        val imageFile = uri.toFile()
        return Compressor.compress(this, imageFile) {
            default(format = compressFormat)
            destination(File(cacheDir, fileName))
        }
    }

    /**
     * The bitmap is first written to cacheDir/fileName in the given format. Compressor then
     * recompresses that file with its default constraints, and its output goes to the same path.
     */
    private suspend fun compressImage(cacheDir: File, bitmap: Bitmap, fileName: String, compressFormat: Bitmap.CompressFormat): File {
        val imageFile = bitmap.toFile(cacheDir, fileName, compressFormat)
        return Compressor.compress(this, imageFile) {
            default(format = compressFormat)
            destination(File(cacheDir, fileName))
        }
    }

    /**
     * Runs the video compressor on the IO dispatcher and forwards its progress percentages
     * unchanged.
     */
    private suspend fun compressVideo(cachingDir: File, localVideo: LocalVideo, updateProgress: (progress: Int) -> Unit): File = withContext(Dispatchers.IO) {
        compressVideoWithVideoCompressor(cachingDir, localVideo, updateProgress)
    }

    /**
     * Images are processed one after another in list order. Each one reports progress 1 at the
     * start and 100 once its compressed file exists, and it is decoded from its content uri and
     * saved under its own name. Two images with the same name overwrite each other.
     */
    override suspend fun localImagesToFiles(cacheType: CacheType, localImages: List<LocalImage>, updateProgress: (Media, Int) -> Unit): List<File> =
        localImages.map {
            updateProgress(it, 1)

            val containingDir = cacheDir(cacheType)

            val originalImage = getBitmap(this@DonkeyBaseActivity.contentResolver, it.uri)

            val file = compressImage(containingDir, originalImage, it.name, it.compressFormat)
            updateProgress(it, 100)

            file
        }

    /**
     * Progress comes from the video compressor. A preview frame loaded through Glide is stored
     * next to the video as JPEG, named after the compressed file without its extension; for
     * example, clip.mp4 gives clip.jpeg.
     */
    override suspend fun localVideosToFiles(cacheType: CacheType, localVideos: List<LocalVideo>, updateProgress: (Media, Int) -> Unit): List<LocalVideoFile> =
        localVideos.map {
            val containingDir = cacheDir(cacheType)
            val videoFile = compressVideo(containingDir, it) { progress ->
                updateProgress(it, progress)
            }

            val bitmap = Glide.with(applicationContext).loadImage(it.uri)
            val bitmapName = "${videoFile.nameWithoutExtension}.jpeg"

            val thumbnail = compressImage(containingDir, bitmap, bitmapName, Bitmap.CompressFormat.JPEG)
            LocalVideoFile(videoFile, thumbnail)
        }

    /**
     * Each PDF is copied from its content uri into the cache directory under its name. If the
     * stream cannot be opened, FileNotFoundException is thrown. bitmap must already be set,
     * because a null bitmap throws, and it is saved as <name>.png.
     */
    @Throws(FileNotFoundException::class)
    override suspend fun localPdfsToFiles(cacheType: CacheType, localPdfs: List<LocalPdf>, updateProgress: (Media, Int) -> Unit): List<LocalPdfFile> =
        localPdfs.map {
            updateProgress(it, 1)

            val containingDir = cacheDir(cacheType)
            val originalFile = this@DonkeyBaseActivity.contentResolver.openInputStream(it.uri)?.copyToDirectory(containingDir, it.name) ?: throw FileNotFoundException()
            val bitmap = it.bitmap!!

            val bitmapName = "${originalFile.nameWithoutExtension}.png"

            val thumbnail = compressImage(containingDir, bitmap, bitmapName, Bitmap.CompressFormat.PNG)

            updateProgress(it, 100)
            LocalPdfFile(
                originalFile,
                thumbnail
            )
        }

    /**
     * Deletes each entry of the type's directory but keeps the directory itself. If list() returns
     * null, for example for an unreadable directory, nothing happens.
     */
    override fun cleanMediaCache(cacheType: CacheType) {
        cacheDir(cacheType).run {
            this
                .list()
                ?.forEach {
                    File(this, it).delete()
                }
        }
    }

    /**
     * An exhaustive when, so adding a CacheType requires a new branch and its own directory.
     */
    private fun cacheDir(cacheType: CacheType): File = when (cacheType) {
        CacheType.POST_MEDIA -> postMediaCacheDir
        CacheType.FUNDRAISER_MEDIA -> fundraiserMediaCacheDir
        CacheType.EVENT_MEDIA -> eventMediaCacheDir
    }

    override fun cleanUserOrGroupPictureCache() {
        userOrGroupPictureCacheDir.run {
            list()?.forEach {
                File(this, it).delete()
            }
        }
    }

    /**
     * Looks only in the app's external Downloads folder. It returns null when the file is absent,
     * otherwise a FileProvider uri whose authority comes from file_provider_authority.
     */
    private fun fileUriLegacyIfFound(fileName: String): Uri? {
        val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)

        if (!file.exists()) {
            return null
        }

        return FileProvider.getUriForFile(
            this,
            getString(R.string.file_provider_authority),
            file
        )
    }

    /**
     * Registers an already written file with DownloadManager, marked scannable by the media
     * scanner and with a notification shown. file.length() is read at this moment, so the file
     * must be complete first.
     */
    private fun fileUriLegacyAndNotifyDownloadManager(fileName: String): Uri {
        val downloadDir = legacyDownloadDir()

        val file = File(downloadDir, fileName)
        downloadManager.addCompletedDownload(
            file.name,
            file.name,
            true,
            file.mimeType,
            file.absolutePath,
            file.length(),
            true
        )

        return FileProvider.getUriForFile(
            this,
            getString(R.string.file_provider_authority),
            file
        )
    }

    /**
     * From Q on, inserts a Downloads row carrying only the display name, and returns null if the
     * insert fails. Before Q, it never returns null and assumes the file already exists.
     */
    internal fun insertFile(fileName: String): Uri? {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            }

            contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                contentValues
            )
        } else {
            fileUriLegacyAndNotifyDownloadManager(fileName)
        }
    }

    /**
     * Delegates to thumbnailForPdf using the PDF's uri.
     */
    override suspend fun loadThumbnail(localPdf: LocalPdf) = thumbnailForPdf(localPdf.uri)

    /**
     * Reads the display name and size from the first row of the uri's metadata. A missing column
     * throws inside the try block and is reported as a generic error. No row reports
     * UNABLE_TO_OPEN_FILE. Both cases return null, and the cursor is closed on every path.
     */
    @Suppress("TooGenericExceptionCaught")
    @SuppressLint("Recycle")
    internal suspend fun getLocalPdf(uri: Uri): LocalPdf? = withContext(Dispatchers.IO) {
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(uri, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                if (nameIndex == -1 || sizeIndex == -1) {
                    throw Exception("Invalid indexes")
                }

                val name = cursor.getString(nameIndex)
                val size = cursor.getLong(sizeIndex)

                LocalPdf(
                    name,
                    MimeType.PDF,
                    uri,
                    size
                )
            } else {
                notifyErrorOccurred(ErrorMessageType.UNABLE_TO_OPEN_FILE)
                null
            }
        } catch (e: Exception) {
            notifyErrorOccurred(null, e)
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Collects every descendant of the content view that implements DonkeyBaseView.
     */
    private fun getDonkeyBaseViews(): List<DonkeyBaseView> {
        val view = contentView
        val descendants = view.descendants
        return descendants.filterIsInstance<DonkeyBaseView>()
    }

    /**
     * Hides the keyboard, then drops the message while the connectivity snackbar is visible
     * instead of queueing it. The button label comes from messageButtonType.action(this), and
     * tapping it invokes callback when one is given.
     */
    fun showErrorMessageIfPossible(
        message: String,
        messageButtonType: MessageButtonType?,
        callback: (() -> Unit)?
    ) {
        onUiThread {
            hideKeyboard()

            if (internetConnectionSnackbar.isShown) return@onUiThread

            errorSnackbar.setAction(messageButtonType.action(this)) {
                callback?.invoke()
            }
            errorSnackbar.setText(message)
            errorSnackbar.show()
        }
    }

    /**
     * Same suppression rule as showErrorMessageIfPossible, but it leaves the keyboard alone. The
     * button type and callback default to null.
     */
    fun showInformativeMessageIfPossible(
        message: String,
        messageButtonType: MessageButtonType? = null,
        callback: (() -> Unit)? = null
    ) {
        onUiThread {
            if (internetConnectionSnackbar.isShown) return@onUiThread

            informativeSnackbar.setAction(messageButtonType.action(this)) {
                callback?.invoke()
            }
            informativeSnackbar.setText(message)
            informativeSnackbar.show()
        }
    }

    /**
     * Only ActivityNotFoundException becomes an informative message, and any other exception from
     * startActivity propagates to the caller.
     */
    fun startActivityIfPossible(intent: Intent, messageIfFailedToOpenIntent: String) {
        try {
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            showInformativeMessageIfPossible(messageIfFailedToOpenIntent)
        }
    }
}
