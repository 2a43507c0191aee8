/*
 * Event value pairing a view token with a service object of any type.
 */
package app.quanonex.church

data class ServiceCreatedEvent(
    val viewToken: Any,
    val service: Any
)
