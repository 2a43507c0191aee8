package app.quanonex.church.common.mvc

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.quanonex.church.RegisterControllerPreparationHandlerRequest
import app.quanonex.church.ViewCreatedEvent
import app.quanonex.church.common.extension.android.activity
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.common.ui.ObservableLifecycleView
import app.quanonex.church.common.ui.ViewLifecycleObserver
import app.quanonex.church.common.ui.transition.BasicActivityTransition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlin.reflect.KClass

/**
 * A view with a controller of its own, nested in an activity (the tabs of the main page). It is
 * BaseActivity's counterpart for views: it announces itself when constructed, so MvcCoordinator
 * builds its controller straight away; it creates its content (onCreate) when it is first attached
 * to a window, and it appears and disappears as it is attached and detached. Pause, resume and
 * destroy come from the hosting activity, which calls the notify functions and onPause/onResume.
 */
abstract class BaseView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), MvcView, ObservableLifecycleView, CoroutineScope by MainScope() {

    override var lifecycleObservers: List<ViewLifecycleObserver> = emptyList()

    private var isCreated = false

    init {
        // The controller's init only assigns the data source and delegate and starts observing;
        // the subclass's lateinit dataSource and delegate keep what it assigned.
        postEvent(ViewCreatedEvent(this::class, this))
    }

    /**
     * Called once, when the view is first attached; subclasses add their content here.
     */
    open fun onCreate() {}

    open fun onAppear() {}

    open fun onDisappear() {}

    open fun onResume() {}

    open fun onPause() {}

    /**
     * Returns whether the view handled the back press; when it did not, the activity handles it.
     */
    open fun onBackPressed(): Boolean = false

    open fun updateUI(animated: Boolean = true) {}

    override fun notifyDataChanged() {
        // May be called from any thread; updateUI always runs on the UI thread.
        onUiThread { updateUI() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isCreated) {
            isCreated = true
            onCreate()
            notifyCreate()
        }
        onAppear()
        notifyAppear()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onDisappear()
        notifyDisappear()
    }

    override fun notifyDestroy() {
        super.notifyDestroy()
        // Cancels every coroutine started in this view's MainScope once it is destroyed.
        cancel()
    }

    fun <T : Activity> startActivity(activityClass: KClass<T>, transition: BasicActivityTransition? = null) {
        activity.startActivity(activityClass, 0, transition)
    }

    fun <T : Activity> startActivity(
        activityClass: KClass<T>,
        controllerPreparationHandler: ControllerPreparationHandler,
        transition: BasicActivityTransition? = null
    ) {
        // The handler is posted, keyed by activityClass, before the activity is started.
        postEvent(RegisterControllerPreparationHandlerRequest(activityClass, controllerPreparationHandler))
        startActivity(activityClass, transition)
    }

    inline fun <reified T : Activity> startActivity(transition: BasicActivityTransition? = null) =
        startActivity(T::class, transition)

    inline fun <reified T : Activity> startActivity(
        noinline controllerPreparationHandler: ControllerPreparationHandler,
        transition: BasicActivityTransition? = null
    ) = startActivity(T::class, controllerPreparationHandler, transition)
}
