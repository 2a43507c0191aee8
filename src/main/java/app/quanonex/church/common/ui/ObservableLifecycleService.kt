package app.quanonex.church.common.ui

/**
 * A service whose lifecycle can be observed, as ObservableLifecycleView is for views: the service
 * calls notifyCreate and notifyDestroy from its own onCreate and onDestroy.
 */
interface ObservableLifecycleService {

    var lifecycleObservers: List<ServiceLifecycleObserver>

    fun addLifecycleObserver(observer: ServiceLifecycleObserver) {
        lifecycleObservers = lifecycleObservers + observer
    }

    fun removeLifecycleObserver(observer: ServiceLifecycleObserver) {
        lifecycleObservers = lifecycleObservers - observer
    }

    fun notifyCreate() = lifecycleObservers.forEach { it.onServiceCreate() }

    fun notifyDestroy() = lifecycleObservers.forEach { it.onServiceDestroy() }
}
