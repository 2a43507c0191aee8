/*
 * Checks that an Inspire feed item opens its feed page. publishFeed adds a feed with a message
 * through the backend's /dev/feeds route, and the reader's main feed is waited on until that
 * message shows. Tapping the item's creator then opens the feed page with the feed's name and
 * description.
 */
package app.quanonex.church.feed

import app.quanonex.church.TestAccounts
import app.quanonex.church.member
import android.view.View
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.feed.detail.FeedDetailViewImpl
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.HttpURLConnection
import java.net.URL

@RunWith(AppTestRunner::class)
class FeedDetailTest {

    @Test
    fun anInspireFeedItemOpensItsFeedPage() {
        publishFeed("""{"name":"Daily Word","description":"A verse a day","message":"Be still and know"}""")
        val main = Screens.signedInMain(TestAccounts.member("Cor", "Reader"))
        idleUntil { visibleTexts(main).contains("Be still and know") }

        // The creator text, not the row itself, is what leads to the feed page.
        Screens.rowShowing(main.findViewById(R.id.postsRecyclerView), "Be still and know")
            .findViewById<View>(R.id.postCreatorTextView).performClick()
        val feed = next(main)
        assertTrue(feed is FeedDetailViewImpl)
        idleUntil { visibleTexts(feed).containsAll(listOf("Daily Word", "A verse a day")) }

        // Back must finish the feed page rather than leave it open.
        feed.onBackPressed()
        assertTrue(feed.isFinishing)
    }

    /** The outside publisher adds a feed and its post through the stand-in's route. */
    private fun publishFeed(json: String) {
        val connection = URL("${TestSetUp.backend.baseUrl}/dev/feeds").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Needed for HttpURLConnection to send a request body.
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        // Reading responseCode sends the request and waits for the reply; any code but 200 fails
        // with that code in the message.
        check(connection.responseCode == 200) { "feed not added: ${connection.responseCode}" }
    }
}
