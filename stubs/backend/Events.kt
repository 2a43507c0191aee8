// A stand-in for the app's backend, for tests and tries on this machine.
// This file: events, listed as one entry per calendar day (Europe/Amsterdam), paged by start.
package stubs.backend

import java.time.Instant
import java.time.temporal.ChronoUnit

/** One listed entry of an event: day [day] of it, starting at [start]. */
class EventDay(val event: Event, val day: Int, val start: Long)

fun eventDays(e: Event): List<EventDay> {
    val first = Instant.ofEpochMilli(e.start).atZone(ZONE).toLocalDate()
    // An end at midnight closes the day before.
    val last = Instant.ofEpochMilli(maxOf(e.start, e.end - 1)).atZone(ZONE).toLocalDate()
    val days = ChronoUnit.DAYS.between(first, last).toInt()
    return (0..days).map { k ->
        EventDay(e, k, if (k == 0) e.start else first.plusDays(k.toLong()).atStartOfDay(ZONE).toInstant().toEpochMilli())
    }
}

fun State.eventJson(d: EventDay, viewer: Account): Map<String, Any?> {
    val e = d.event
    return linkedMapOf(
        "_id" to e.id, "groupId" to e.groupId, "title" to e.title,
        "initialStart" to iso(e.start), "start" to iso(d.start), "end" to iso(e.end),
        "isAllDay" to e.isAllDay, "description" to e.description, "location" to e.location, "pdfs" to e.pdfs,
        "canEdit" to (e.creatorId == viewer.id || groups[e.groupId]?.let { isGroupAdmin(it, viewer) } == true),
        "numberOfDaysFromInitialStart" to d.day, "totalNumberOfDaysFromInitialStart" to eventDays(e).size - 1,
    )
}

private fun State.event(id: String): Event = events[id] ?: notFound(Codes.EVENT_NOT_FOUND)

private fun applyEventParts(e: Event, mp: Multipart, media: MediaSet) {
    val title = mp.text("title")?.trim()?.takeIf { it.isNotEmpty() } ?: bad()
    val start = reqIso(mp.text("start"))
    val end = reqIso(mp.text("end"))
    if (end < start) bad()
    e.title = title
    e.start = start
    e.end = end
    e.isAllDay = mp.text("isAllDay") == "true"
    e.description = mp.text("description")?.takeIf { it.isNotBlank() }
    e.location = mp.text("location")?.takeIf { it.isNotBlank() }
    e.pdfs = media.pdfs
}

fun Router.eventRoutes(s: State) {
    get("/api/v2/events") { r ->
        val me = s.member(r)
        val from = r.query["from"]?.let { reqIso(it) }
            ?: java.time.LocalDate.now(ZONE).atStartOfDay(ZONE).toInstant().toEpochMilli()
        val groupIds = s.listedGroupIds(r, me)
        val all = s.events.values.filter { it.groupId in groupIds }.flatMap { eventDays(it) }
            .filter { it.start >= from }
            .sortedWith(compareBy({ it.start }, { it.event.start }, { it.event.id }))
        // Cut only where the start changes, so the next page (from = nextEventStart) never overlaps.
        var n = minOf(s.eventsPageSize, all.size)
        while (n in 1 until all.size && all[n].start == all[n - 1].start) n++
        mapOf("events" to all.take(n).map { s.eventJson(it, me) }, "nextEventStart" to all.getOrNull(n)?.let { iso(it.start) })
    }
    get("/api/v2/events/{eventId}") { r ->
        val me = s.member(r)
        val e = s.event(r.param("eventId"))
        s.readable(s.group(e.groupId), me)
        s.eventJson(EventDay(e, 0, e.start), me)
    }
    post("/api/v2/events") { r ->
        val me = s.member(r)
        val mp = r.multipart()
        val g = s.group(mp.text("groupId") ?: bad())
        if (!s.canCreateEvents(g, me)) denied()
        val e = Event(newId(), g.id, me.id)
        applyEventParts(e, mp, s.media(mp, null))
        s.events[e.id] = e
        s.eventJson(EventDay(e, 0, e.start), me)
    }
    patch("/api/v2/events/{eventId}") { r ->
        val me = s.member(r)
        val e = s.event(r.param("eventId"))
        if (s.eventJson(EventDay(e, 0, e.start), me)["canEdit"] != true) denied()
        val mp = r.multipart()
        applyEventParts(e, mp, s.media(mp, MediaSet(emptyList(), emptyList(), e.pdfs)))
        s.eventJson(EventDay(e, 0, e.start), me)
    }
    delete("/api/v2/events/{eventId}") { r ->
        val me = s.member(r)
        val e = s.event(r.param("eventId"))
        if (s.eventJson(EventDay(e, 0, e.start), me)["canEdit"] != true) denied()
        s.events.remove(e.id)
        Unit
    }
}
