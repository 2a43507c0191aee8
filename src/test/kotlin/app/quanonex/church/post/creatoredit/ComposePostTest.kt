package app.quanonex.church.post.creatoredit

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.clickMenuItem
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.main.MainViewImpl
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Fundraiser
import stubs.backend.newId
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
class ComposePostTest {
    private val state = TestSetUp.backend.state

    @Test
    fun aTextPostGoesIntoTheChosenGroupAndOntoTheTimeline() {
        val reader = Screens.member("Cor", "Reader")
        val choir = Screens.group("Choir", Screens.member("Bob", "Writer"), reader)
        val main = Screens.signedInMain(reader)
        val compose = composeIn(main, "Choir")
        assertFalse(finishItem(compose).isEnabled)

        Screens.click(compose, R.id.selectGroupButtonContainer)
        Screens.pass(100)
        clickRowShowing(compose.findViewById(R.id.selectGroupRecyclerview), state.homeGroup.name)
        Screens.type(compose, R.id.createOrEditPostMessageTextField, "Rehearsal moved to Friday")
        assertTrue(finishItem(compose).isEnabled)
        clickMenuItem(compose, R.id.finishMenuItem)

        assertEquals(MainViewImpl::class.java.name, Screens.startedIntent(compose).component!!.className)
        idleUntil { posts(state.homeGroup.id).any { it.message == "Rehearsal moved to Friday" } }
        assertTrue(posts(choir).isEmpty())
        idleUntil { visibleTexts(main).contains("Rehearsal moved to Friday") }
    }

    @Test
    fun aLinkInTheMessageAddsThePagesPreviewToThePost() {
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/concert") {
                val html = "<html><head><meta property=\"og:title\" content=\"Christmas concert\"></head></html>".toByteArray()
                it.responseHeaders.add("Content-Type", "text/html")
                it.sendResponseHeaders(200, html.size.toLong())
                it.responseBody.use { body -> body.write(html) }
            }
            start()
        }
        try {
            val reader = Screens.member("Cor", "Reader")
            val choir = Screens.group("Choir", reader)
            val compose = composeIn(Screens.signedInMain(reader), "Choir")
            val url = "http://127.0.0.1:${page.address.port}/concert"
            Screens.type(compose, R.id.createOrEditPostMessageTextField, "Tickets: $url")
            Screens.pass(300)
            idleUntil { visibleTexts(compose).contains("Christmas concert") }

            clickMenuItem(compose, R.id.finishMenuItem)
            idleUntil { posts(choir).any { it.linkPreviews.isNotEmpty() } }
            assertEquals("Christmas concert", (posts(choir).single().linkPreviews.single() as Map<*, *>)["title"])
        } finally {
            page.stop(0)
        }
    }

    @Test
    fun aChosenFundraiserIsAttachedAsAGivingAction() {
        val fundraiser = Fundraiser(newId(), "Roof repair", "The roof leaks")
        synchronized(state) { state.fundraisers[fundraiser.id] = fundraiser }
        val reader = Screens.member("Cor", "Reader")
        val choir = Screens.group("Choir", reader)
        val compose = composeIn(Screens.signedInMain(reader), "Choir")

        Screens.click(compose, R.id.createOrEditPostSelectGivingActionButton)
        val request = Screens.startedIntent(compose)
        val select = Screens.launch(request)
        idleUntil { visibleTexts(select).contains("Roof repair") }
        clickRowShowing(select.findViewById(R.id.selectGivingActionRecyclerView), "Roof repair", R.id.selectGivingActionRowButton)
        clickMenuItem(select, R.id.finishSelectGivingActionMenuItem)
        assertTrue(select.isFinishing)
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, shadowOf(select).resultIntent)
        Screens.idle()
        assertTrue(compose.findViewById<View>(R.id.createOrEditPostGivingFundraiserView).isShown)

        clickMenuItem(compose, R.id.finishMenuItem)
        idleUntil { posts(choir).any { it.fundraiserId == fundraiser.id && it.contentType == "GIVING" } }
    }

    /** Selects the group on the timeline and opens "Write a post" there. */
    private fun composeIn(main: Activity, groupName: String): Activity {
        val tabs = main.findViewById<GroupsTabLayout>(R.id.groupsTabLayout)
        idleUntil { visibleTexts(main).contains(groupName) }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.customView?.let { v -> Screens.shows(v, groupName) } == true }.select()
        idleUntil { main.findViewById<TextView>(R.id.groupToolbarTitleTextView).text == groupName }
        Screens.click(main, R.id.myChurchCreatePostContainer)
        return next(main).also { Screens.idle() }
    }

    private fun finishItem(compose: Activity) = compose.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.finishMenuItem)

    private fun posts(groupId: String) = synchronized(state) { state.posts.values.filter { it.groupId == groupId } }

    private fun clickRowShowing(list: RecyclerView, text: String, id: Int? = null) {
        val row = Screens.rowShowing(list, text)
        check((if (id == null) row else row.findViewById(id)).performClick()) { "nothing handled the click" }
        Screens.idle()
    }

}
