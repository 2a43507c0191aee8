/*
 * Reports all events fetched once the next-start cursor is null.
 */
package app.quanonex.church.model

val EventsInformation.hasFetchedAllEvents: Boolean
    get() = nextEventStart == null
