/*
 * The screen side implements this contract so that other code can navigate between pages, turn
 * picked images, videos and PDFs into files, manage caches and permissions, and show messages or
 * notifications. It also extends MvcView and ObservableLifecycleView, so one object serves as both
 * the view and a lifecycle source. The suspend members can only be called from a coroutine, and
 * those calls wait for work such as compression, permission prompts or saving.
 */
package app.quanonex.church.donkey

import android.graphics.Bitmap
import android.net.Uri
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.common.mvc.MvcView
import app.quanonex.church.common.ui.ObservableLifecycleView
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.main.MainParameters
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.Comment
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.Media
import app.quanonex.church.model.Post
import app.quanonex.church.model.RemotePdf
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

interface DonkeyView : MvcView, ObservableLifecycleView {

    fun navigateToAppSettingsPage()

    fun navigateToWelcomePage()

    /**
     * Every parameter defaults to null, so a plain call opens the main page with no parameters,
     * transition type or intent flags.
     */
    fun navigateToMainPage(parameters: MainParameters? = null, transactionType: TransactionType? = null, intentFlagType: IntentFlagType? = null)

    fun navigateToUpdateAppPage(callback: (Any) -> Unit)

    fun navigateToShowPdfPage(localPdf: LocalPdf)

    fun navigateToChooseMediaPage(parameters: ChooseMediaParameters? = null)

    fun navigateToSelectPdfPage()

    fun isMainPageCreated(): Boolean

    fun isMainPageActive(): Boolean

    /**
     * The result is nullable, so callers must handle a PDF that yields no bitmap.
     */
    suspend fun loadThumbnail(localPdf: LocalPdf): Bitmap?

    suspend fun localImagesToFiles(cacheType: CacheType, localImages: List<LocalImage>, onCompressProgressUpdated: (Media, Int) -> Unit): List<File>

    /**
     * onCompressProgressUpdated is given the media item being processed and an Int progress value,
     * and it may be called once per item.
     */
    suspend fun localVideosToFiles(cacheType: CacheType, localVideos: List<LocalVideo>, onCompressProgressUpdated: (Media, Int) -> Unit): List<LocalVideoFile>

    @Throws(FileNotFoundException::class)
    suspend fun localPdfsToFiles(cacheType: CacheType, localPdfs: List<LocalPdf>, onCompressProgressUpdated: (Media, Int) -> Unit): List<LocalPdfFile>

    fun openUrl(url: String)

    fun openPdf(uri: Uri)

    /**
     * The location of the PDF's copy on the device, or null when none is saved.
     */
    fun pdfUri(remotePdf: RemotePdf): Uri?

    suspend fun photoToFile(localImage: LocalImage, imageUri: Uri): File

    suspend fun photoToThumbnailFile(localImage: LocalImage, imageUri: Uri): File

    fun cleanUserOrGroupPictureCache()

    fun cleanMediaCache(cacheType: CacheType)

    fun hasPermission(permission: AndroidPermission): Boolean

    /**
     * The call suspends until the request resolves, then returns the Boolean outcome.
     */
    suspend fun askPermission(permission: AndroidPermission): Boolean

    /**
     * The Uri is nullable, so callers must allow for a save that produces no location.
     */
    suspend fun saveFile(inputStream: InputStream, key: String): Uri?

    suspend fun askPermissionDownloadAndShowToast(title: String, url: String)

    /**
     * A null type shows the exception's own message.
     */
    fun notifyErrorOccurred(errorMessageType: ErrorMessageType?, exception: Exception? = null, messageButtonType: MessageButtonType? = null, callback: (() -> Unit)? = null)

    /**
     * Because parameters is a vararg placed before the other arguments, messageButtonType and
     * callback can only be passed by name.
     */
    fun notifyInformationMessage(informationMessageType: InformationMessageType, vararg parameters: String, messageButtonType: MessageButtonType? = null, callback: (() -> Unit)? = null)

    fun notifySessionInvalidated()

    fun notifyInternetConnectionStateChanged(isConnected: Boolean)

    /**
     * The id is nullable.
     */
    fun cancelNotification(id: Int?)

    fun cancelCommentNotification(post: Post, comment: Comment)

    fun cancelAllNotifications()

}
