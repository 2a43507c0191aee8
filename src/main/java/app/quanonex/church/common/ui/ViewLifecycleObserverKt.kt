/*
 * Lets a ViewLifecycleObserver register or unregister itself with an ObservableLifecycleView
 * through the view's add and remove calls.
 */
@file:JvmName("ViewLifecycleObserverKt")

package app.quanonex.church.common.ui

fun ViewLifecycleObserver.observe(observableLifecycleView: ObservableLifecycleView) {
    observableLifecycleView.addLifecycleObserver(this)
}

fun ViewLifecycleObserver.stopObserving(observableLifecycleView: ObservableLifecycleView) {
    observableLifecycleView.removeLifecycleObserver(this)
}
