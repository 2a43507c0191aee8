package app.quanonex.church.common.ui

import app.quanonex.church.common.BetterBundle

/**
 * Receives the lifecycle of an ObservableLifecycleView (see observe/stopObserving). Every callback
 * does nothing by default, so an observer overrides only those it needs.
 */
interface ViewLifecycleObserver {

    fun onViewCreate() {}

    /**
     * The view is being re-created: savedState holds what onViewSave stored. Runs before
     * onViewCreate.
     */
    fun onViewRestore(savedState: BetterBundle) {}

    fun onViewAppear() {}

    fun onViewResume() {}

    fun onViewPause() {}

    /**
     * The view may be destroyed and re-created later; whatever is put into state comes back in
     * onViewRestore.
     */
    fun onViewSave(state: BetterBundle) {}

    fun onViewDisappear() {}

    fun onViewDestroy() {}
}
