/*
 * Checks the Calendar tab against the backend's in-memory state: paging and refresh of a group's
 * events, the event detail page, creating, editing and deleting events, and handing an event's
 * place, dates and PDF to other apps. Events are written straight into the state under its lock,
 * and times are built with at() in the church's zone. Each test reaches the calendar through
 * calendar(), which signs in, selects the tab and selects a group tab. Page checks read only the
 * texts inside the currently shown page of the group pager. Date and time assertions convert back
 * to the device's zone with local(), because the pickers work in that zone.
 */
package app.quanonex.church.main.calendar

import app.quanonex.church.TestAccounts.id
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.selectTab
import app.quanonex.church.Screens.signedInMain
import app.quanonex.church.Screens.type
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.chosenIntent
import app.quanonex.church.awaitTexts
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.installApp
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventViewImpl
import app.quanonex.church.main.calendar.detail.EventDetailViewImpl
import app.quanonex.church.mediaStore
import app.quanonex.church.member
import app.quanonex.church.savedMedia
import app.quanonex.church.pickDate
import app.quanonex.church.pickTime
import app.quanonex.church.tap
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Event
import stubs.backend.Group
import stubs.backend.StoredFile
import stubs.backend.ZONE
import stubs.backend.newId

/** A tall screen, so that a group's events all show at once; the device's PDF renderer. */
@Config(qualifiers = "h1600dp")
@RunWith(AppTestRunner::class)
class CalendarTest {
    /**
     * The backend state is read and written under its own lock, as in the helpers below.
     */
    private val state = TestSetUp.backend.state

    /**
     * Screens.group returns the group's id, and the Group object is then looked up in the state,
     * so a missing id fails in getValue.
     */
    private fun group(name: String, admin: String) = synchronized(state) { state.groups.getValue(Screens.group(name, admin)) }

    /**
     * Returns null when no event has this title; the create test polls on this.
     */
    private fun eventTitled(title: String) = synchronized(state) { state.events.values.firstOrNull { it.title == title } }

    /** The time on the device's clock, where the pickers pick. */
    private fun local(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime()

    /** Milliseconds of [hour] o'clock, [days] from today, in the church's zone. */
    private fun at(days: Long, hour: Int) = LocalDate.now(ZONE).plusDays(days).atTime(hour, 0).atZone(ZONE).toInstant().toEpochMilli()

    /**
     * Puts the event straight into state.events under its own new id, so the app only sees it on
     * its next load.
     */
    private fun event(g: Group, creator: String, title: String, start: Long, end: Long) = synchronized(state) {
        Event(newId(), g.id, id(creator)).also {
            it.title = title
            it.start = start
            it.end = end
            state.events[it.id] = it
        }
    }

    /** The Calendar tab on the group's page. */
    private fun calendar(emailAddress: String, name: String): Activity {
        val main = signedInMain(emailAddress)
        selectTab(main, R.id.navigationItemCalendar)
        showGroup(main, name)
        return main
    }

    /** The texts on the page of the group shown. */
    private fun pageTexts(main: Activity): List<String> {
        // currentViewHolder can be null before the pager has laid out a page, and then no text
        // matches.
        val page = main.findViewById<EasyViewPager>(R.id.calendarGroupEventsViewPager).currentViewHolder?.itemView
        // Keeps a text view only if the page's item view is among its ancestors. generateSequence
        // walks up the parent chain and stops at the first parent that is not a View.
        return Screens.visibleTextViews(main).filter { text -> generateSequence<View>(text) { it.parent as? View }.any { it === page } }
            .map { it.text.toString() }
    }

    private fun awaitPage(main: Activity, vararg texts: String) {
        // When the wait fails, the error lists what the page did show.
        runCatching { idleUntil { pageTexts(main).containsAll(texts.toList()) } }
            .onFailure { error("the page shows ${pageTexts(main)}, not all of ${texts.toList()}") }
    }

    private fun showGroup(main: Activity, name: String) {
        val tabs = main.findViewById<GroupsTabLayout>(R.id.calendarGroupsTabLayout)
        // The tab layout fills its groups from a load, so the wait comes before the lookup.
        idleUntil { tabs.groups.any { it.name == name } }
        // The group's position in tabs.groups is used as the tab index; a missing name gives -1
        // and getTabAt returns null, so the !! fails.
        tabs.getTabAt(tabs.groups.indexOfFirst { it.name == name })!!.select()
        Screens.pass(1000)
    }

    @Test
    fun aGroupsEventsArePagedRefreshedAndShownOnEachOfTheirDays() {
        val me = TestAccounts.member("Anna", "Aalders")
        val choir = group("Choir", me)
        val elders = group("Elders", me)
        event(choir, me, "Rehearsal", at(1, 19), at(1, 21))
        event(choir, me, "Retreat", at(2, 10), at(4, 16))
        event(elders, me, "Meeting", at(3, 20), at(3, 22))
        // The old page size is kept so that it can be restored. With two events per load, the
        // events expected below take more than one page.
        val pageSize = synchronized(state) { state.eventsPageSize.also { state.eventsPageSize = 2 } }
        try {
            val main = calendar(me, "Choir")
            // The retreat runs from day 2 to day 4, so it is shown once on each of its three days.
            awaitPage(main, "Rehearsal", "Retreat", "Day 1 of 3", "Day 2 of 3", "Day 3 of 3")
            assertFalse("Meeting" in pageTexts(main))

            showGroup(main, "Elders")
            awaitPage(main, "Meeting")
            assertFalse("Rehearsal" in pageTexts(main))

            // Reselecting the tab goes to all groups; once more at the top, it refreshes.
            event(elders, me, "Dinner", at(5, 18), at(5, 20))
            // Selecting the already selected tab twice first shows all groups and then refreshes,
            // which picks up Dinner, added after the first load.
            selectTab(main, R.id.navigationItemCalendar)
            Screens.pass(1000)
            selectTab(main, R.id.navigationItemCalendar)
            Screens.pass(1000)
            awaitPage(main, "Rehearsal", "Meeting", "Dinner")
        } finally {
            // The state belongs to TestSetUp.backend, so the page size is put back even when an
            // assertion fails.
            synchronized(state) { state.eventsPageSize = pageSize }
        }
    }

    @Test
    fun anEventAndItsGroupAreOpenedFromTheCalendar() {
        val me = TestAccounts.member("Anna", "Aalders")
        val choir = group("Choir", me)
        val rehearsal = event(choir, me, "Rehearsal", at(1, 19), at(1, 21))
        val main = calendar(me, "Choir")
        awaitPage(main, "Rehearsal")
        Screens.tap(main, "Rehearsal")
        val detail = next(main)
        assertTrue(detail is EventDetailViewImpl)
        Screens.awaitTexts(detail, "Rehearsal", "Choir")
        // The title changes only in the backend, so it can show only after the pull-to-refresh.
        synchronized(state) { rehearsal.title = "Dress rehearsal" }
        Screens.pullToRefresh(detail, R.id.eventDetailSwipeRefreshLayout)
        Screens.awaitTexts(detail, "Dress rehearsal")
        // The calendar's row now shows the refreshed event and opens it.
        Screens.back(main)
        awaitPage(main, "Dress rehearsal")
        Screens.tap(main, "Dress rehearsal")
        Screens.awaitTexts(next(main), "Dress rehearsal")

        // The click goes to the container inside the group toolbar, not to the toolbar view
        // itself.
        main.findViewById<View>(R.id.calendarGroupToolbar).findViewById<View>(R.id.groupToolbarContainer).performClick()
        val page = next(main)
        assertTrue(page is GroupDetailViewImpl)
        Screens.awaitTexts(page, "Choir")
    }

    /** A PDF in the device's Downloads (the MediaStore stand-in), as the system's document picker hands it back. */
    private fun downloadedPdf(name: String): Uri {
        Screens.mediaStore()
        // The returned URI is what the create page receives as the picked document.
        return Screens.savedMedia(MediaStore.Downloads.EXTERNAL_CONTENT_URI, PDF, MediaStore.MediaColumns.DISPLAY_NAME to name)
    }

    @Test
    fun anEventIsCreatedWithDatesPlaceGroupAndPdf() {
        val me = TestAccounts.member("Anna", "Aalders")
        group("Choir", me)
        group("Elders", me)
        val main = calendar(me, "Choir")
        click(main, R.id.eventsPageCreateEventContainer)
        // The cast is needed for pickTime and pickDate, which take a FragmentActivity.
        val create = next(main) as FragmentActivity
        assertTrue(create is CreateOrEditEventViewImpl)

        // The finish button waits for a title.
        val finish = Screens.menuItem(create, R.id.createOrEditEventFinishMenuItem)
        // The finish menu item is disabled while the title field is empty.
        assertFalse(finish.isEnabled)
        type(create, R.id.createOrEditEventTitleTextField, "Concert")
        assertTrue(finish.isEnabled)
        type(create, R.id.createOrEditEventDescriptionTextField, "Bring music stands")

        // The day is taken in the device's zone because that is where the date picker picks.
        val day = LocalDate.now().plusDays(10)
        click(create, R.id.createOrEditEventStartDateTextView)
        Screens.pickDate(create, day)
        click(create, R.id.createOrEditEventStartTimeTextView)
        Screens.pickTime(create, 19, 30)
        // An end before the start moves the start to an hour before that end.
        click(create, R.id.createOrEditEventEndTimeTextView)
        // 18:00 is before the picked 19:30 start, so the start moves to 17:00, which the stored
        // event's times confirm below.
        Screens.pickTime(create, 18, 0)

        click(create, R.id.createOrEditEventLocationContainer)
        // The location container starts another activity; it is launched by hand, and its result
        // is fed back into the create page.
        val placesIntent = Screens.startedIntent(create)
        val places = Screens.launch(placesIntent)
        (places.window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).let { content ->
            (0 until (content.getChildAt(0) as android.view.ViewGroup).childCount).map { (content.getChildAt(0) as android.view.ViewGroup).getChildAt(it) }
                .filterIsInstance<EditText>().first().setText("Kerkstraat 1, Voorburg")
        }
        Screens.tap(places, "Use this address")
        // The result code and intent set by the place screen are delivered back to the create page
        // as the answer to its request.
        shadowOf(create).receiveResult(placesIntent, shadowOf(places).resultCode, shadowOf(places).resultIntent)
        Screens.awaitTexts(create, "Kerkstraat 1, Voorburg")

        click(create, R.id.selectGroupButtonContainer)
        Screens.pass(1000)
        Screens.awaitTexts(create, "Elders")
        Screens.tap(create, "Elders")

        click(create, R.id.createOrEditEventAddPdfContainer)
        // The PDF picker is answered directly with RESULT_OK and the URI of the saved download.
        shadowOf(create).receiveResult(Screens.startedIntent(create), Activity.RESULT_OK, Intent().setData(downloadedPdf("programme.pdf")))
        Screens.awaitTexts(create, "programme.pdf")
        // The PDF goes with its first page as thumbnail, which the user sees before tapping Done.
        val thumbnail = create.findViewById<View>(R.id.rowPdfView).findViewById<android.widget.ImageView>(R.id.pdfImageView)
        // The wait lasts until the thumbnail holds a rendered bitmap, because a post before that
        // would go without a thumbnail.
        idleUntil { (thumbnail.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null }
        Screens.clickMenuItem(create, R.id.createOrEditEventFinishMenuItem)
        // Saving the event and closing the page both happen in the background, so the wait is
        // given 30 000 as its limit.
        runCatching { idleUntil(30_000) { eventTitled("Concert") != null && create.isFinishing } }
            .onFailure { error("the new event is ${eventTitled("Concert")?.title}; the page shows ${Screens.visibleTexts(create)}") }
        synchronized(state) {
            eventTitled("Concert")!!.run {
                // The group was switched to Elders on the page, so the event is stored under
                // Elders even though the calendar showed Choir. No all-day option was chosen, so
                // isAllDay stays false.
                assertEquals(listOf("Elders", "Bring music stands", "Kerkstraat 1, Voorburg", false), listOf(state.groups[groupId]!!.name, description, location, isAllDay))
                // The picked 19:30 start was moved to 17:00 when the end was set to 18:00.
                assertEquals(listOf(day.atTime(17, 0), day.atTime(18, 0)), listOf(local(start), local(end)))
                assertEquals(listOf("programme.pdf"), pdfs.map { it["name"] })
            }
        }
        showGroup(main, "Elders")
        awaitPage(main, "Concert")
    }

    /** An event of [g] on the stand-in, the day after tomorrow, at the church, with an agenda PDF. */
    private fun storedEvent(g: Group, creator: String, title: String) = event(g, creator, title, at(2, 19), at(2, 21)).also {
        synchronized(state) {
            // The PDF bytes are stored under the key that the event's pdfs entry names.
            state.files["agenda-key.pdf"] = StoredFile(PDF, "application/pdf", "agenda.pdf", 0, 0)
            // The church QR image is reused as the PDF's preview image; its key must already
            // exist, or !! fails.
            state.files["agenda-key.png"] = state.files[state.churchQrKey]!!
            it.location = "Kerkstraat 1, Voorburg"
            // Each PDF entry is a map with name, key, imageKey and size; size is the byte count of
            // PDF.
            it.pdfs = listOf(mutableMapOf("name" to "agenda.pdf", "key" to "agenda-key.pdf", "imageKey" to "agenda-key.png", "size" to PDF.size.toLong()))
        }
    }

    private fun eventPage(emailAddress: String, title: String): Activity {
        val main = calendar(emailAddress, "Choir")
        awaitPage(main, title)
        Screens.tap(main, title)
        // The detail page must show both the event title and its group name before it is returned.
        return next(main).also { assertTrue(it is EventDetailViewImpl); Screens.awaitTexts(it, title, "Choir") }
    }

    @Test
    fun anEventsPageHandsItsPdfPlaceAndDatesToOtherApps() {
        // Apps that can view geo URIs and insert content are registered, so the page's intents can
        // be resolved by a chooser.
        Screens.installApp(Intent.ACTION_VIEW, "geo")
        Screens.installApp(Intent.ACTION_INSERT, "content")
        Screens.mediaStore()
        // The permission is granted up front so that the PDF can be written out before a viewer is
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val me = TestAccounts.member("Anna", "Aalders")
        storedEvent(group("Choir", me), me, "Rehearsal")
        val page = eventPage(me, "Rehearsal")

        Screens.tap(page, "Kerkstraat 1, Voorburg")
        // The address goes into the query of a geo:0,0 URI, percent-encoded.
        assertEquals("geo:0,0?q=Kerkstraat%201%2C%20Voorburg", Screens.chosenIntent(page).dataString)
        shadowOf(page).clickMenuItem(R.id.eventDetailSaveEventToCalendarMenuItem)
        Screens.chosenIntent(page).let {
            // Saving to the calendar is an insert into CalendarContract's events, with the title
            // passed as an extra.
            assertEquals(CalendarContract.Events.CONTENT_URI, it.data)
            assertEquals("Rehearsal", it.getStringExtra(CalendarContract.Events.TITLE))
        }
        Screens.tap(page, "agenda.pdf")
        val viewer = Screens.startedIntent(page)
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(viewer.action, viewer.type))
        // The viewer's URI must return exactly the bytes stored for the agenda.
        assertEquals(PDF.toList(), page.contentResolver.openInputStream(viewer.data!!)!!.readBytes().toList())
        Screens.tap(page, "Choir")
        // Tapping the group name goes back to the main screen, not to a group page.
        assertTrue(next(page) is MainViewImpl)
    }

    @Test
    fun anEventIsEditedAndDeleted() {
        val me = TestAccounts.member("Anna", "Aalders")
        val event = storedEvent(group("Choir", me), me, "Rehearsal")
        val page = eventPage(me, "Rehearsal")
        shadowOf(page).clickMenuItem(R.id.eventDetailEditEventMenuItem)
        val edit = next(page)
        assertTrue(edit is CreateOrEditEventViewImpl)
        type(edit, R.id.createOrEditEventTitleTextField, "Dress rehearsal")
        // The day is kept so the new start can be checked against the same date.
        val day = local(event.start).toLocalDate()
        click(edit, R.id.createOrEditEventStartTimeTextView)
        // The original event ran 19:00 to 21:00; an 18:30 start stays before that end, so the
        // start is not moved.
        Screens.pickTime(edit as FragmentActivity, 18, 30)
        shadowOf(edit).clickMenuItem(R.id.createOrEditEventFinishMenuItem)
        idleUntil { synchronized(state) { event.title == "Dress rehearsal" } && edit.isFinishing }
        assertEquals(day.atTime(18, 30), local(synchronized(state) { event.start }))
        Screens.awaitTexts(page, "Dress rehearsal")

        shadowOf(page).clickMenuItem(R.id.eventDetailDeleteEventMenuItem)
        // The delete asks for confirmation first; the event must leave the state and the page must
        // close.
        Screens.answerDialog()
        idleUntil { synchronized(state) { event.id !in state.events } && page.isFinishing }
    }

    companion object {
        /** A one-page PDF. */
        val PDF = """%PDF-1.4
1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj
2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj
3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj
trailer<</Root 1 0 R>>
%%EOF""".toByteArray()
    }
}
