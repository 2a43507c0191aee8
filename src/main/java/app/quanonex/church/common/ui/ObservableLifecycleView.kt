package app.quanonex.church.common.ui

import app.quanonex.church.common.BetterBundle

/**
 * A view (activity or nested view) whose lifecycle can be observed. The implementation only holds
 * the list; it calls the notify functions from its own lifecycle, and each notify function passes
 * the event on to every registered observer, in the order they were added.
 */
interface ObservableLifecycleView {

    var lifecycleObservers: List<ViewLifecycleObserver>

    fun addLifecycleObserver(observer: ViewLifecycleObserver) {
        lifecycleObservers = lifecycleObservers + observer
    }

    fun removeLifecycleObserver(observer: ViewLifecycleObserver) {
        lifecycleObservers = lifecycleObservers - observer
    }

    // The list is replaced, never changed in place, so an observer that stops observing while
    // being notified does not disturb the loop.

    fun notifyCreate() = lifecycleObservers.forEach { it.onViewCreate() }

    fun notifyRestore(savedState: BetterBundle) = lifecycleObservers.forEach { it.onViewRestore(savedState) }

    fun notifyAppear() = lifecycleObservers.forEach { it.onViewAppear() }

    fun notifyResume() = lifecycleObservers.forEach { it.onViewResume() }

    fun notifyPause() = lifecycleObservers.forEach { it.onViewPause() }

    fun notifySave(state: BetterBundle) = lifecycleObservers.forEach { it.onViewSave(state) }

    fun notifyDisappear() = lifecycleObservers.forEach { it.onViewDisappear() }

    fun notifyDestroy() = lifecycleObservers.forEach { it.onViewDestroy() }
}
