/*
 * Drives the app update prompt: the controller binds itself to an AppUpdateView as both its data
 * source and its delegate, tells the view which status to show and whether it may be dismissed,
 * and turns button taps into navigation calls. When the view reports creation, it records the
 * displayed version with the repository and then starts a background fetch of app info. The value
 * in appStatus decides every branch: the two required-update states block closing, and only the OS
 * state leads to the information page.
 */
package app.quanonex.church.appupdate

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.ui.ViewLifecycleObserver
import app.quanonex.church.common.ui.observe
import app.quanonex.church.model.AppInfo
import app.quanonex.church.repository.AppInfoRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope

class AppUpdateController(
        private val view: AppUpdateView,
        private val appInfoRepository: AppInfoRepository
) : ViewLifecycleObserver,
        AppUpdateView.DataSource,
        AppUpdateView.Delegate,
        CoroutineScope by MainScope()
{

    /**
     * Read from the repository on every access, so Continue uses whatever app info the repository
     * holds at tap time.
     */
    private val appInfo : AppInfo?
        get() {
            return appInfoRepository.appInfo
        }

    /**
     * Defaults to UP_TO_DATE, which allows closing and sends Continue to the store; the view reads
     * it through appVersionStatus.
     */
    var appStatus : AppInfoRepository.AppStatus = AppInfoRepository.AppStatus.UP_TO_DATE

    private val canClose: Boolean
        get() {
            // False only for APP_UPDATE_REQUIRED and OS_UPDATE_REQUIRED; any other status,
            // including the default, lets the prompt close.
            return !listOf(AppInfoRepository.AppStatus.APP_UPDATE_REQUIRED, AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED).contains(appStatus)
        }

    init {
        // Registering for lifecycle callbacks is what makes onViewCreate below run; the two
        // assignments must be in place before the view reads them.
        observe(view)
        view.dataSource = this
        view.delegate  = this
    }

    private fun loadAppInfo() {
        launchWithSupervisorScope(Dispatchers.IO)  {
            try {
                // The returned value is not kept here; appInfo reads the repository's property
                // instead.
                appInfoRepository.getAppInfo()
            } catch (e: Exception) {
                // Loading failures are ignored
            }
        }
    }

    private fun navigateBackIfPossible() {
        if (!canClose) {
            return
        }

        view.navigateBack()
    }

    override fun appVersionStatus(): AppInfoRepository.AppStatus {
        return appStatus
    }

    override fun isCancelable(): Boolean {
        return canClose
    }

    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onContinueButtonClicked() {
        // Falls back to a fixed store link when no app info is available.
        val url = appInfo?.playStoreUrl ?: "https://play.google.com/store/apps/details?id=com.example.churchapp"

        when (appStatus) {
            AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED -> {
                view.navigateToInformationPage()
            }
            else -> {
                view.navigateToPlayStore(url)
            }
        }
    }

    override fun onViewCreate() {
        super.onViewCreate()

        // Runs before the fetch starts, so the shown version is recorded even if loading fails.
        appInfoRepository.updateLatestDisplayedAppVersion()

        loadAppInfo()
    }
}
