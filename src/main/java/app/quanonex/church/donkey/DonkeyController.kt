/*
 * Base controller for a DonkeyView that ties the view's lifecycle to event bus subscription,
 * internet connectivity monitoring and session observation, and routes errors back to the view.
 * Create and resume register the controller, pause unregisters it, and destroy also cancels
 * coroutines started in its MainScope. Errors from the bus or from photo conversion all pass
 * through onErrorOccurred. That method either opens the update page for unsupported app or OS
 * versions, or asks the view to show the error and refresh. Subclasses override the empty
 * foreground, background and notification hooks.
 */
package app.quanonex.church.donkey

import android.net.Uri

import androidx.lifecycle.Lifecycle

import app.quanonex.church.api.BadRequestException
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.api.isUnsupportedAppVersion
import app.quanonex.church.api.isUnsupportedOSVersion
import app.quanonex.church.appupdate.AppUpdateController
import app.quanonex.church.common.InternetConnectionMonitor
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.eventbus.registerSubscriberIfPossible
import app.quanonex.church.common.extension.eventbus.unRegisterSubscriberIfPossible
import app.quanonex.church.common.ui.ViewLifecycleObserver
import app.quanonex.church.common.ui.observe
import app.quanonex.church.common.ui.stopObserving
import app.quanonex.church.deeplink.UserApprovedNotification
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.LocalImage
import app.quanonex.church.notifications.payloads.PostNotificationPayload
import app.quanonex.church.repository.AppInfoRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SessionRepositorySubject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.io.File

open class DonkeyController(
    private val view: DonkeyView,
    val sessionRepositorySubject: SessionRepositorySubject,
    private val internetConnectionMonitor: InternetConnectionMonitor = InternetConnectionMonitor()
) : ViewLifecycleObserver, InternetConnectionMonitor.Delegate, SessionRepository.Observer, CoroutineScope by MainScope() {

    /**
     * Full-size and thumbnail files made from the same cropped image, handed together to the
     * caller's block.
     */
    data class Files(val fullSize: File, val thumbnail: File)

    init {
        /**
         * Paired with stopObserving(view) in onViewDestroy, so lifecycle callbacks reach this
         * controller from construction until the view is destroyed.
         */
        observe(view)
    }

    // region Lifecycle

    override fun onViewCreate() {
        super.onViewCreate()
        // Subscribes here and again on resume; onViewPause unsubscribes, so bus events are not
        // delivered between a pause and the next resume.
        registerSubscriberIfPossible(this)
        // The delegate is set once here, while monitoring itself starts on resume and stops on
        // pause.
        internetConnectionMonitor.delegate = this
    }

    override fun onViewDestroy() {
        super.onViewDestroy()

        // A destroyed DonkeyBaseView also counts as disappeared
        if (view is DonkeyBaseView) {
            // Runs the disappear handling before the bus unsubscribe and coroutine cancellation
            // below.
            onViewDisappear()
        }

        unRegisterSubscriberIfPossible(this)
        // Cancels only the children of the scope's job, not the job itself, so coroutines can
        // still be launched afterwards.
        coroutineContext.cancelChildren()
        stopObserving(view)
    }

    override fun onViewResume() {
        super.onViewResume()
        registerSubscriberIfPossible(this)
        internetConnectionMonitor.startMonitoring()
        sessionRepositorySubject.addObserver(this)
    }

    override fun onViewPause() {
        super.onViewPause()
        unRegisterSubscriberIfPossible(this)
        internetConnectionMonitor.stopMonitoring()
        sessionRepositorySubject.removeObserver(this)
    }

    // endregion

    // region Bus Subscribe

    @Subscribe(sticky = true)
    fun onApplicationLifecycleEvent(event: Lifecycle.Event) {
        // Removing the sticky event at once means it is handled a single time, and a subscriber
        // registering later does not receive a stale lifecycle event.
        EventBus.getDefault().removeStickyEvent(Lifecycle.Event::class.java)
        // Any event other than ON_START or ON_STOP is ignored.
        if (event == Lifecycle.Event.ON_START) {
            onApplicationEnteredForeground()
        } else if (event == Lifecycle.Event.ON_STOP) {
            onApplicationEnteredBackground()
        }
    }

    open fun onApplicationEnteredForeground() {}
    open fun onApplicationEnteredBackground() {}

    @Suppress("UNUSED_PARAMETER")
    @Subscribe
    open fun onPostPlacedInGroupNotificationReceived(postNotificationPayload: PostNotificationPayload) {

    }

    @Subscribe
    open fun onUserApprovedNotificationReceived(notification: UserApprovedNotification) {}

    // endregion

    suspend fun photoToFullSizeAndThumbnailFile(
        localImage: LocalImage,
        croppedImage: Uri,
        onFailed: ((Exception) -> Unit)? = null,
        block: suspend (Files) -> Unit
    ) {
        // The picture cache is cleaned once on either path: if block throws, the cleanup in the
        // try is skipped and the one in the catch runs.
        try {
            val file = view.photoToFile(localImage, croppedImage)
            val thumbnailFile = view.photoToThumbnailFile(localImage, croppedImage)
            block(Files(file, thumbnailFile))
            view.cleanUserOrGroupPictureCache()
        } catch (e: Exception) {
            view.cleanUserOrGroupPictureCache()
            // The caller's onFailed sees the exception first; the error is then still reported
            // through onErrorOccurred.
            onFailed?.invoke(e)
            onErrorOccurred(DonkeyError(e))
        }
    }

    fun photoToFullSizeAndThumbnailFileAsync(
        localImage: LocalImage,
        croppedImage: Uri,
        onFailed: ((Exception) -> Unit)? = null,
        block: suspend (Files) -> Unit
    ) {
        // Runs the conversion on Dispatchers.IO without suspending the caller, so block and
        // onFailed are called from that coroutine.
        launchWithSupervisorScope(Dispatchers.IO) {
            photoToFullSizeAndThumbnailFile(
                localImage,
                croppedImage,
                onFailed,
                block
            )
        }
    }

    // region Error Handling

    @Subscribe
    fun onErrorOccurred(donkeyError: DonkeyError) {
        val exception = donkeyError.exception
        val errorMessageType = donkeyError.errorMessageType

        // Only a BadRequestException flagged as unsupported app or OS version redirects, and the
        // return skips the error message; any other exception reaches the view.
        if (exception is BadRequestException) {
            if (exception.isUnsupportedAppVersion() || exception.isUnsupportedOSVersion()) {
                navigateToAppUpdatePage(exception)
                return
            }
        }

        view.notifyErrorOccurred(errorMessageType, exception)
        view.notifyDataChanged()
    }

    private fun navigateToAppUpdatePage(exception: DonkeyApiException) {
        // The OS check comes first, so an exception flagged for both cases yields
        // OS_UPDATE_REQUIRED.
        view.navigateToUpdateAppPage { controller ->
            (controller as AppUpdateController).appStatus =
                when {
                    exception.isUnsupportedOSVersion() -> AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED
                    else -> AppInfoRepository.AppStatus.APP_UPDATE_REQUIRED
                }
        }
    }

    // endregion

    // region InternetConnectionMonitor.Delegate

    override fun onInternetConnectionChanged(isConnected: Boolean) {
        view.notifyInternetConnectionStateChanged(isConnected)
    }

    // endregion

    // region SessionRepository.Observer

    override fun onSessionInvalidated() {
        // Notifications are cleared before the view is told that the session is invalid.
        view.cancelAllNotifications()
        view.notifySessionInvalidated()
    }

    //endregion
}
