package app.quanonex.church.common.extension.eventbus

import org.greenrobot.eventbus.EventBus

// Stores the event as sticky event for its class and posts it.
fun postStickyEvent(event: Any) {
    // postSticky stores the event before posting it, so it is in place during posting.
    EventBus.getDefault().postSticky(event)
}

fun postEvent(event: Any) {
    EventBus.getDefault().post(event)
}

// Registers the subscriber only when it is not registered yet.
fun registerSubscriberIfPossible(subscriber: Any) {
    if (!EventBus.getDefault().isRegistered(subscriber))
        EventBus.getDefault().register(subscriber)
}

fun unRegisterSubscriberIfPossible(subscriber: Any) {
    // unregister is only called when isRegistered reports true; otherwise nothing happens.
    if (EventBus.getDefault().isRegistered(subscriber))
        EventBus.getDefault().unregister(subscriber)
}
