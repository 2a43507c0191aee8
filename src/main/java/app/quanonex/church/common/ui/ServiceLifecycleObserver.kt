package app.quanonex.church.common.ui

/**
 * Receives the lifecycle of an ObservableLifecycleService. Both callbacks do nothing by default.
 */
interface ServiceLifecycleObserver {

    fun onServiceCreate() {}

    fun onServiceDestroy() {}
}

/**
 * Registers this observer with the service; stopObserving undoes it.
 */
fun ServiceLifecycleObserver.observe(observableLifecycleService: ObservableLifecycleService) {
    observableLifecycleService.addLifecycleObserver(this)
}

fun ServiceLifecycleObserver.stopObserving(observableLifecycleService: ObservableLifecycleService) {
    observableLifecycleService.removeLifecycleObserver(this)
}
