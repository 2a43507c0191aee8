/*
 * Adapts a view to the DonkeyView contract by handing nearly every call straight to the hosting
 * DonkeyBaseActivity. Permission, notification, cache, file conversion, PDF and navigation work
 * therefore lives in that activity rather than in each view. The one flow the view drives itself
 * is media picking: a launcher registered at construction opens the choose-media screen, and its
 * results come back through two open hooks that subclasses override. Because donkeyActivity casts
 * the base view's activity on every access, the view only works inside a DonkeyBaseActivity, and
 * that activity must already be reachable while the object is being built.
 */
package app.quanonex.church.donkey

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.choosemedia.ChooseMediaParameters
import app.quanonex.church.choosemedia.ChooseMediaViewImpl
import app.quanonex.church.choosemedia.getChooseMediaLauncher
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.putParameters
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.mvc.BaseView
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.ModalPushActivityTransition
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.main.MainParameters
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.Comment
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalPdf
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.Media
import app.quanonex.church.model.Post
import app.quanonex.church.model.RemotePdf
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Base class for view classes.
 *
 * Forwards methods, which should be implemented by the Activity, to the activity.
 */
open class DonkeyBaseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseView(context, attrs, defStyleAttr), DonkeyView {

    /**
     * Created during construction, so the cast in donkeyActivity already runs here and fails if
     * the host is not a DonkeyBaseActivity. The two method references route the picker's results
     * to onPicturesOrVideosSelected and onPictureSelectedAndCropped, which do nothing unless a
     * subclass overrides them.
     */
    private val chooseMediaLauncher = donkeyActivity.getChooseMediaLauncher(
        ::onPicturesOrVideosSelected,
        ::onPictureSelectedAndCropped
    )

    override fun navigateToChooseMediaPage(parameters: ChooseMediaParameters?) {
        // Non-null parameters are sent as a Moshi JSON string of ChooseMediaParameters; when
        // parameters is null, null is passed to putParameters rather than an empty object.
        chooseMediaLauncher.launch(
            Intent(context, ChooseMediaViewImpl::class.java)
                .putParameters(parameters?.let { moshi.adapter(ChooseMediaParameters::class.java).toJson(it) })
        )
        // Runs after launch so the modal push animation applies to the transition that was just
        // started.
        overridePendingTransition(ModalPushActivityTransition)
    }

    /**
     * Suspends until the activity finishes its permission request; the view adds nothing of its
     * own.
     */
    override suspend fun askPermission(permission: AndroidPermission) =
        donkeyActivity.askPermission(permission)

    override suspend fun askPermissionDownloadAndShowToast(title: String, url: String) =
        donkeyActivity.askPermissionDownloadAndShowToast(title, url)

    override fun cancelAllNotifications() =
        donkeyActivity.cancelAllNotifications()

    override fun cancelCommentNotification(post: Post, comment: Comment) =
        donkeyActivity.cancelCommentNotification(post, comment)

    override fun cancelNotification(id: Int?) =
        donkeyActivity.cancelNotification(id)

    override fun cleanMediaCache(cacheType: CacheType) =
        donkeyActivity.cleanMediaCache(cacheType)

    override fun cleanUserOrGroupPictureCache() =
        donkeyActivity.cleanUserOrGroupPictureCache()

    /**
     * Returns the instance of the activity which this view class is used in.
     */
    val donkeyActivity: DonkeyBaseActivity
        get() = activity as DonkeyBaseActivity

    override fun hasPermission(permission: AndroidPermission): Boolean =
        donkeyActivity.hasPermission(permission)

    override fun isMainPageActive(): Boolean =
        donkeyActivity.isMainPageActive()

    override fun isMainPageCreated(): Boolean =
        donkeyActivity.isMainPageCreated()

    override suspend fun loadThumbnail(localPdf: LocalPdf): Bitmap =
        donkeyActivity.loadThumbnail(localPdf)

    /**
     * The progress callback is passed through untouched, as in the PDF and video variants below,
     * so any (Media, Int) progress updates come from the activity's compression work.
     */
    override suspend fun localImagesToFiles(
        cacheType: CacheType,
        localImages: List<LocalImage>,
        onCompressProgressUpdated: (Media, Int) -> Unit
    ): List<File> =
        donkeyActivity.localImagesToFiles(cacheType, localImages, onCompressProgressUpdated)

    /**
     * Declares the checked exception for Java callers; the forwarded activity call is where a
     * FileNotFoundException would come from.
     */
    @Throws(FileNotFoundException::class)
    override suspend fun localPdfsToFiles(
        cacheType: CacheType,
        localPdfs: List<LocalPdf>,
        onCompressProgressUpdated: (Media, Int) -> Unit
    ): List<LocalPdfFile> =
        donkeyActivity.localPdfsToFiles(cacheType, localPdfs, onCompressProgressUpdated)

    override suspend fun localVideosToFiles(
        cacheType: CacheType,
        localVideos: List<LocalVideo>,
        onCompressProgressUpdated: (Media, Int) -> Unit
    ): List<LocalVideoFile> =
        donkeyActivity.localVideosToFiles(cacheType, localVideos, onCompressProgressUpdated)

    override fun navigateToAppSettingsPage() =
        donkeyActivity.navigateToAppSettingsPage()

    /**
     * All three optional arguments, nulls included, go through as given, so any defaulting is left
     * to the activity.
     */
    override fun navigateToMainPage(
        parameters: MainParameters?,
        transactionType: TransactionType?,
        intentFlagType: IntentFlagType?
    ) = donkeyActivity.navigateToMainPage(parameters, transactionType, intentFlagType)

    override fun navigateToSelectPdfPage() =
        donkeyActivity.navigateToSelectPdfPage()

    override fun navigateToShowPdfPage(localPdf: LocalPdf) =
        donkeyActivity.navigateToShowPdfPage(localPdf)

    /**
     * The handler is passed along unchanged; when and with what it is invoked is up to the
     * activity.
     */
    override fun navigateToUpdateAppPage(controllerPreparationHandler: (Any) -> Unit) =
        donkeyActivity.navigateToUpdateAppPage(controllerPreparationHandler)

    override fun navigateToWelcomePage() =
        donkeyActivity.navigateToWelcomePage()

    override fun notifyErrorOccurred(
        type: ErrorMessageType?,
        e: Exception?,
        messageButtonType: MessageButtonType?,
        callback: (() -> Unit)?
    ) = donkeyActivity.notifyErrorOccurred(type, e, messageButtonType, callback)

    /**
     * Arguments after a vararg must be named, and the spread operator re-expands parameters so the
     * activity gets the same strings rather than one array argument.
     */
    override fun notifyInformationMessage(
        informationMessageType: InformationMessageType,
        vararg parameters: String,
        messageButtonType: MessageButtonType?,
        callback: (() -> Unit)?
    ) = donkeyActivity.notifyInformationMessage(
        informationMessageType,
        *parameters,
        messageButtonType = messageButtonType,
        callback = callback
    )

    override fun notifyInternetConnectionStateChanged(isConnected: Boolean) =
        donkeyActivity.notifyInternetConnectionStateChanged(isConnected)

    /**
     * Unlike the other DonkeyView members, this one is not forwarded to the activity; a subclass
     * that must react to an invalidated session has to override it.
     */
    override fun notifySessionInvalidated() {
        // Do nothing.
    }

    /**
     * Called with the selected images or videos.
     */
    open fun onPicturesOrVideosSelected(localImagesOrVideos: List<LocalImageOrVideo>) {}

    /**
     * Called with the originally selected image, and its cropped image.
     */
    open fun onPictureSelectedAndCropped(localImage: LocalImage, croppedImage: Uri) {}

    override fun openPdf(uri: Uri) =
        donkeyActivity.openPdf(uri)

    override fun openUrl(url: String) =
        donkeyActivity.openUrl(url)

    /**
     * The nullable Uri comes directly from the activity, so callers must handle a null result.
     */
    override fun pdfUri(remotePdf: RemotePdf): Uri? =
        donkeyActivity.pdfUri(remotePdf)

    override suspend fun photoToFile(localImage: LocalImage, imageUri: Uri): File =
        donkeyActivity.photoToFile(localImage, imageUri)

    override suspend fun photoToThumbnailFile(localImage: LocalImage, imageUri: Uri): File =
        donkeyActivity.photoToThumbnailFile(localImage, imageUri)

    /**
     * The key is forwarded unchanged; how it maps to a stored file is decided by the activity.
     */
    override suspend fun saveFile(inputStream: InputStream, key: String) =
        donkeyActivity.saveFile(inputStream, key)
}
