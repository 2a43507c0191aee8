package app.quanonex.church.common.ui

/**
 * Registers this observer with the service; stopObserving undoes it.
 */
fun ServiceLifecycleObserver.observe(observableLifecycleService: ObservableLifecycleService) {
    observableLifecycleService.addLifecycleObserver(this)
}

fun ServiceLifecycleObserver.stopObserving(observableLifecycleService: ObservableLifecycleService) {
    observableLifecycleService.removeLifecycleObserver(this)
}
