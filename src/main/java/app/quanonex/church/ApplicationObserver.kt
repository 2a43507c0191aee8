/*
 * Forwards process-wide foreground and background transitions from ProcessLifecycleOwner as sticky
 * Lifecycle events, so later subscribers still receive the latest state.
 */
package app.quanonex.church

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import app.quanonex.church.common.extension.eventbus.postStickyEvent

class ApplicationObserver : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground() {
        postStickyEvent(Lifecycle.Event.ON_STOP)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground() {
        postStickyEvent(Lifecycle.Event.ON_START)
    }
}
