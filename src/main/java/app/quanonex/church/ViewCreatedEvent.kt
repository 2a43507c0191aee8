/*
 * Event value pairing a view token with a view object of any type.
 */
package app.quanonex.church

data class ViewCreatedEvent(
    val viewToken: Any,
    val view: Any
)
