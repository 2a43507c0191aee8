package app.quanonex.church.common.mvc

import app.quanonex.church.ServiceCreatedEvent
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.common.ui.ObservableLifecycleService
import app.quanonex.church.common.ui.ServiceLifecycleObserver
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * The messaging service's counterpart of BaseActivity: on creation it announces itself, so
 * MvcCoordinator builds its controller, then tells its lifecycle observers; on destruction it tells
 * them before the service goes.
 */
abstract class BaseNotificationService : FirebaseMessagingService(), ObservableLifecycleService {

    override var lifecycleObservers: List<ServiceLifecycleObserver> = emptyList()

    override fun onCreate() {
        super.onCreate()
        // Posted before the create observers run, as BaseActivity posts ViewCreatedEvent.
        postEvent(ServiceCreatedEvent(this::class, this))
        notifyCreate()
    }

    override fun onDestroy() {
        notifyDestroy()
        super.onDestroy()
    }
}
