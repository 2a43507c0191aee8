/*
 * Relays InternetConnectionState events from the default EventBus to one delegate as a Boolean,
 * true only for CONNECTED. startMonitoring registers with the bus and stopMonitoring unregisters.
 * While it is registered, each event is passed on and kept, so the last state can be replayed on a
 * later start.
 */
package app.quanonex.church.common

import app.quanonex.church.model.InternetConnectionState

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class InternetConnectionMonitor {
    interface Delegate {
        fun onInternetConnectionChanged(isConnected: Boolean)
    }

    var delegate: Delegate? = null

    private var internetConnectionState: InternetConnectionState? = null

    private fun notifyInternetConnectionChanged(internetConnectionState: InternetConnectionState) {
        delegate?.onInternetConnectionChanged(isConnected = internetConnectionState == InternetConnectionState.CONNECTED)
    }

    @Subscribe(sticky = true)
    fun onInternetConnectionChanged(internetConnectionState: InternetConnectionState) {
        notifyInternetConnectionChanged(internetConnectionState)
        this.internetConnectionState = internetConnectionState
    }

    fun startMonitoring() {
        // EventBus throws when the same object registers twice, so repeat calls return early.
        if (EventBus.getDefault().isRegistered(this)) { return }

        EventBus.getDefault().register(this)
        internetConnectionState?.let { notifyInternetConnectionChanged(it) }
    }

    fun stopMonitoring() {
        EventBus.getDefault().unregister(this)
    }
}
