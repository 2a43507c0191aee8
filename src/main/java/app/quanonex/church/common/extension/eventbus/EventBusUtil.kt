package app.quanonex.church.common.extension.eventbus

import dg.c_2

// Stores the event as sticky event for its class and posts it.
fun postStickyEvent(event: Any) {
    val eventBus = c_2.b()
    // The store happens before g runs, so it is in place during posting.
    synchronized(eventBus.c) {
        eventBus.c.put(event.javaClass, event)
    }
    eventBus.g(event)
}

fun postEvent(event: Any) {
    c_2.b().g(event)
}

// Registers the subscriber only when it is not registered yet.
fun registerSubscriberIfPossible(subscriber: Any) {
    if (!c_2.b().f(subscriber))
        c_2.b().k(subscriber)
}

fun unRegisterSubscriberIfPossible(subscriber: Any) {
    // m is only called when f reports true; otherwise nothing happens.
    if (c_2.b().f(subscriber))
        c_2.b().m(subscriber)
}
