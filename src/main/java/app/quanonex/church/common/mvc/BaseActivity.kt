/*
 * Base for the app's screens: it relays each activity lifecycle callback to the registered
 * lifecycle observers and to overridable hooks, redraws through updateUI when notified of data
 * changes, and runs coroutines in a main-thread scope that is cancelled on destroy. Runtime
 * permission requests are exposed as suspend calls: requestPermission stores a continuation per
 * permission and launches the matching result launcher, and that launcher's callback resumes it.
 * It also tracks the latest intent and touch-down position, and offers helpers for downloads,
 * gallery scanning, toolbars and starting activities with a preparation handler.
 */
package app.quanonex.church.common.mvc

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.quanonex.church.R
import app.quanonex.church.RegisterControllerPreparationHandlerRequest
import app.quanonex.church.ViewCreatedEvent
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.downloadManager
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.overridePendingTransition
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.common.extension.widget.setNavigationIcon
import app.quanonex.church.common.ui.ObservableLifecycleView
import app.quanonex.church.common.ui.ViewLifecycleObserver
import app.quanonex.church.common.ui.transition.BasicActivityTransition
import app.quanonex.church.model.AndroidPermission
import app.quanonex.church.model.AndroidPermission.CAMERA
import app.quanonex.church.model.AndroidPermission.READ_EXTERNAL_STORAGE
import app.quanonex.church.model.AndroidPermission.WRITE_EXTERNAL_STORAGE
import app.quanonex.church.model.Position
import app.quanonex.church.model.getManifestPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KClass

abstract class BaseActivity(contentLayoutId: Int) : AppCompatActivity(contentLayoutId), MvcView, ObservableLifecycleView, CoroutineScope by MainScope() {

    override var lifecycleObservers: List<ViewLifecycleObserver> = emptyList()
    /**
     * Holds the intent delivered through onNewIntent; getIntent prefers it until onPause clears
     * it.
     */
    private var newIntent: Intent? = null

    /**
     * Used for simple animations used while the user stays on the screen
     * This variable is set to `true` when the activity appears
     */
    private var canAnimate = true

    /**
     * Keyed by permission, so at most one continuation waits per permission; the launcher
     * callbacks take and resume it.
     */
    private val permissionRequestContinuations = mutableMapOf<AndroidPermission, Continuation<Boolean>>()

    /**
     * The launchers are created as fields because AndroidX requires registerForActivityResult to
     * be called before the activity is started.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        handlePermissionRequestResult(CAMERA, it)
    }

    private val requestReadExternalStoragePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        handlePermissionRequestResult(READ_EXTERNAL_STORAGE, it)
    }

    private val requestWriteExternalStoragePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        handlePermissionRequestResult(WRITE_EXTERNAL_STORAGE, it)
    }

    open fun onCreate() {}
    /**
     * Subclasses overriding this should call super, or canAnimate is not reset when the screen
     * appears.
     */
    open fun onAppear() {
        canAnimate = true
    }

    open fun onDisappear() {}

    abstract fun updateUI(animate: Boolean = true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The creation event is posted before any restore or create notification, so its listeners
        // run first.
        postEvent(ViewCreatedEvent(this::class, this))
        // Saved state is only present when recreating; observers get it before the onCreate hook
        // and the create notification.
        savedInstanceState?.apply { notifyRestore(BetterBundle(this)) }
        onCreate()
        notifyCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        notifyDestroy()
        // Cancels the MainScope, stopping every coroutine launched from this activity once it is
        // destroyed.
        cancel()
    }

    override fun notifyDataChanged() {
        // Wrapped in onUiThread so notifications from any thread redraw on the main thread, with
        // animation governed by canAnimate.
        onUiThread { updateUI(canAnimate) }
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        this.newIntent = newIntent
    }

    override fun onPause() {
        super.onPause()
        notifyPause()
        newIntent = null
        // newIntent is cleared first, so getIntent here returns the launch intent and it is that
        // intent's data that gets cleared.
        intent?.data = null
    }

    override fun onResume() {
        super.onResume()
        notifyResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        notifySave(BetterBundle(outState))
    }

    override fun onStart() {
        super.onStart()
        onAppear()
        notifyAppear()
    }

    override fun onStop() {
        super.onStop()
        onDisappear()
        notifyDisappear()
    }

    fun finish(transition: BasicActivityTransition?) {
        super.finish()
        transition?.apply { overridePendingTransition(transition) }
    }

    override fun getIntent(): Intent? {
        return this.newIntent ?: super.getIntent()
    }

    private fun handlePermissionRequestResult(permission: AndroidPermission, isGranted: Boolean) {
        // The entry is removed before resuming, so a continuation resumes at most once and a
        // result with no waiting entry is dropped.
        permissionRequestContinuations.remove(permission)?.also {
            it.resume(isGranted)
        }
    }

    fun hasAndroidPermission(permission: AndroidPermission): Boolean {
        // Below API 23 permissions are granted at install time, so they are treated as held.
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(this, permission.getManifestPermission()) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Resumes immediately with true when the permission is already held, which is always the case
     * below API 23; otherwise suspends until the launcher callback delivers the user's choice.
     */
    suspend fun requestPermission(permission: AndroidPermission): Boolean = suspendCoroutine { continuation ->
        val androidManifestPermission = permission.getManifestPermission()
        if (hasAndroidPermission(permission)) {
            continuation.resume(true)
        } else if (Build.VERSION.SDK_INT >= 23) {
            // One entry is kept per permission. A caller arriving while one is already stored is
            // chained to it, so every waiting caller receives the same result.
            val previous = permissionRequestContinuations[permission]
            permissionRequestContinuations[permission] = if (previous == null) continuation else Continuation(continuation.context) { result ->
                previous.resumeWith(result)
                continuation.resumeWith(result)
            }
            // Each launcher's callback passes the same permission back to
            // handlePermissionRequestResult, which is how the stored continuation is found.
            when (permission) {
                CAMERA -> requestCameraPermissionLauncher.launch(androidManifestPermission)
                READ_EXTERNAL_STORAGE -> requestReadExternalStoragePermissionLauncher.launch(androidManifestPermission)
                WRITE_EXTERNAL_STORAGE -> requestWriteExternalStoragePermissionLauncher.launch(androidManifestPermission)
            }
        }
    }

    var lastTouchDownPosition = Position(0f, 0f)

    /**
     * Records where each gesture starts, as the activity receives it, before normal dispatch, so
     * later code can read lastTouchDownPosition.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            lastTouchDownPosition = Position(event.x, event.y)
        }
        return super.dispatchTouchEvent(event)
    }

    fun notifyGalleryAppLegacy(path: String?) {
        path ?: return
        // Only runs below Android Q; on newer versions this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = File(path)
            MediaStore.Images.Media.insertImage(contentResolver, path, file.name, null)
            val intent = Intent(ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(file)
            this.sendBroadcast(intent)
        }
    }

    fun downloadAndShowToast(name: String, url: String) {
        // Without write-storage permission nothing is downloaded and no toast is shown; this does
        // not request the permission.
        val storageAllowed = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (storageAllowed) {
            val strDirectory = Environment.DIRECTORY_DOWNLOADS
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(name)
                setDescription(getString(R.string.app_name))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file is saved in the public Downloads directory under the given name, with a
                // notification shown during and after the download.
                setDestinationInExternalPublicDir(strDirectory, name)
            }
            downloadManager.enqueue(request)
            Toast.makeText(
                this,
                getString(R.string.file_has_started_downloading),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun <T : BaseActivity> startActivity(
        activityClass: KClass<T>,
        flags: Int = 0,
        controllerPreparationHandler: ControllerPreparationHandler,
        transition: BasicActivityTransition? = null
    ) {
        // The registration request is posted before the activity is started, so it precedes the
        // launch of activityClass.
        postEvent(RegisterControllerPreparationHandlerRequest(activityClass, controllerPreparationHandler))
        startActivity(activityClass, flags, transition)
    }

    fun <T : BaseActivity> startActivity(
        activityClass: KClass<T>,
        controllerPreparationHandler: ControllerPreparationHandler,
        transition: BasicActivityTransition? = null
    ) {
        postEvent(RegisterControllerPreparationHandlerRequest(activityClass, controllerPreparationHandler))
        startActivity(activityClass, 0, transition)
    }

    fun initialiseToolbar(@DrawableRes navigationIconResId: Int? = null, title: String = "", tintResId: Int? = color(R.color.churchSpecificColor)) {
        // The layout must contain a Toolbar with id toolbar, or findViewById fails here.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // A navigation icon is only set when a resource id is given; the default empty title still
        // replaces the screen's label.
        navigationIconResId?.also {
            toolbar.setNavigationIcon(it, tintResId, R.string.back)
        }
        this.title = title
    }
}
