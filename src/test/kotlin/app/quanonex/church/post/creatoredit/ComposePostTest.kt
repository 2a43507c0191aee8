/*
 * Drives the post composer on Robolectric against the test backend. Each test signs in a member,
 * selects a group tab on the timeline and opens the composer there. It then adds a message, link,
 * fundraiser, photo or PDF and sends. The composer starts a new main screen that uploads the post,
 * so each test polls the backend's state, under its lock, until the post appears in the right
 * group. ContentImageDecoder and PickedDocument supply the image decoding and document provider
 * that the photo and PDF tests need.
 */
package app.quanonex.church.post.creatoredit

import app.quanonex.church.clickRow
import app.quanonex.church.TestAccounts
import app.quanonex.church.galleryPhoto
import app.quanonex.church.member
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.chooseFromAlbum
import app.quanonex.church.Screens.clickMenuItem
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.main.MainViewImpl
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import stubs.backend.Fundraiser
import stubs.backend.newId

@RunWith(AppTestRunner::class)
class ComposePostTest {
    /**
     * The backend's state is shared with the server that answers the app's requests; its maps are
     * read under its lock so the test sees no half-applied update.
     */
    private val state = TestSetUp.backend.state

    @Test
    fun aTextPostGoesIntoTheChosenGroupAndOntoTheTimeline() {
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", TestAccounts.member("Bob", "Writer"), reader)
        val main = Screens.signedInMain(reader)
        val compose = composeIn(main, "Choir")
        // Send stays disabled until a message is typed.
        assertFalse(Screens.menuItem(compose, R.id.finishMenuItem).isEnabled)

        // The composer was opened on the Choir tab, but the picker redirects the post to the home
        // group.
        Screens.click(compose, R.id.selectGroupButtonContainer)
        // Gives the picker time to show its rows before one is clicked.
        Screens.pass(100)
        Screens.clickRow(compose, R.id.selectGroupRecyclerview, state.homeGroup.name)
        Screens.type(compose, R.id.createOrEditPostMessageTextField, "Rehearsal moved to Friday")
        assertTrue(Screens.menuItem(compose, R.id.finishMenuItem).isEnabled)
        clickMenuItem(compose, R.id.finishMenuItem)

        // The post page goes to the main page (CLEAR_TOP: a new one), which sends the post.
        val mainAgain = next(compose)
        assertTrue(mainAgain is MainViewImpl)
        idleUntil { posts(state.homeGroup.id).any { it.message == "Rehearsal moved to Friday" } }
        // Choir received nothing, so the picker's choice won over the tab the composer was opened
        // from.
        assertTrue(posts(choir).isEmpty())
        // The new page's first load may have left the server before the post reached it, and its
        // result then replaces the timeline without the sent post: the tab's refresh shows it.
        Screens.selectTab(mainAgain, R.id.navigationItemChurch)
        idleUntil { visibleTexts(mainAgain).contains("Rehearsal moved to Friday") }
    }

    @Test
    fun aLinkInTheMessageAddsThePagesPreviewToThePost() {
        // A real HTTP server on a free local port (port 0) serves one page, whose og:title the
        // composer should show as the link preview.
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
            val reader = TestAccounts.member("Cor", "Reader")
            val choir = Screens.group("Choir", reader)
            val compose = composeIn(Screens.signedInMain(reader), "Choir")
            val url = "http://127.0.0.1:${page.address.port}/concert"
            Screens.type(compose, R.id.createOrEditPostMessageTextField, "Tickets: $url")
            // Lets time pass after typing so the composer can look up the link before the test
            // waits for the preview.
            Screens.pass(300)
            idleUntil { visibleTexts(compose).contains("Christmas concert") }

            clickMenuItem(compose, R.id.finishMenuItem)
            next(compose)
            idleUntil { posts(choir).any { it.linkPreviews.isNotEmpty() } }
            // The stored preview is an untyped map, so the title is read by key; single() also
            // checks that there is exactly one post and one preview.
            assertEquals("Christmas concert", (posts(choir).single().linkPreviews.single() as Map<*, *>)["title"])
        } finally {
            // Stops at once (delay 0), even when an assertion above failed, so the port is
            // released.
            page.stop(0)
        }
    }

    @Test
    fun aChosenFundraiserIsAttachedAsAGivingAction() {
        val fundraiser = Fundraiser(newId(), "Roof repair", "The roof leaks")
        // Placed straight into the backend's state, under its lock, so the selection screen has a
        // fundraiser to list.
        synchronized(state) { state.fundraisers[fundraiser.id] = fundraiser }
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", reader)
        val compose = composeIn(Screens.signedInMain(reader), "Choir")

        Screens.click(compose, R.id.createOrEditPostSelectGivingActionButton)
        // Robolectric records started activities without running them, so the request is launched
        // by hand and its result is handed back to the composer below.
        val request = Screens.startedIntent(compose)
        val select = Screens.launch(request)
        idleUntil { visibleTexts(select).contains("Roof repair") }
        // Clicks the button inside the "Roof repair" row rather than the row itself.
        Screens.clickRow(select, R.id.selectGivingActionRecyclerView, "Roof repair", R.id.selectGivingActionRowButton)
        clickMenuItem(select, R.id.finishSelectGivingActionMenuItem)
        assertTrue(select.isFinishing)
        // Delivers the selection page's result intent to the composer as the answer to the same
        // request.
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, shadowOf(select).resultIntent)
        Screens.idle()
        assertTrue(compose.findViewById<View>(R.id.createOrEditPostGivingFundraiserView).isShown)

        clickMenuItem(compose, R.id.finishMenuItem)
        next(compose)
        // The sent post carries the fundraiser's id and the GIVING content type.
        idleUntil { posts(choir).any { it.fundraiserId == fundraiser.id && it.contentType == "GIVING" } }
    }

    /**
     * ContentImageDecoder replaces Robolectric's decoder so that the chosen photo, served by a
     * content provider, can be decoded.
     */
    @Test
    @Config(shadows = [ContentImageDecoder::class])
    fun aPhotoChosenFromTheDevicesMediaStoreIsPostedWithTheMessage() {
        Screens.galleryPhoto()
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", reader)
        val compose = composeIn(Screens.signedInMain(reader), "Choir")

        Screens.click(compose, R.id.createOrEditPostSelectMediaButton)
        Screens.chooseFromAlbum(compose)
        Screens.type(compose, R.id.createOrEditPostMessageTextField, "Our new robes")

        clickMenuItem(compose, R.id.finishMenuItem)
        next(compose)
        // Exactly one image is uploaded with the message.
        idleUntil { posts(choir).any { it.message == "Our new robes" && it.images.size == 1 } }
    }

    @Test
    fun aPdfPickedFromAnotherAppIsPostedWithItsFirstPage() {
        // Registers PickedDocument under the authority org.example.files, so the content uri
        // returned below is answered by it.
        Robolectric.setupContentProvider(PickedDocument::class.java, "org.example.files")
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", reader)
        val compose = composeIn(Screens.signedInMain(reader), "Choir")

        Screens.click(compose, R.id.createOrEditPostSelectPdfButton)
        val picker = Screens.startedIntent(compose)
        // The PDF button starts a chooser whose wrapped EXTRA_INTENT asks for application/pdf.
        assertEquals("application/pdf", picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // Answers the picker as a file manager would, with a content uri for the document.
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://org.example.files/agenda.pdf")))
        // The shown name comes from the provider's DISPLAY_NAME column; the test also waits for
        // send to become enabled before clicking it.
        idleUntil { visibleTexts(compose).contains("agenda.pdf") && Screens.menuItem(compose, R.id.finishMenuItem).isEnabled }

        clickMenuItem(compose, R.id.finishMenuItem)
        next(compose)
        // The stored PDF keeps the provider's display name "agenda.pdf".
        idleUntil { posts(choir).any { it.pdfs.singleOrNull()?.get("name") == "agenda.pdf" } }
    }

    /** Selects the group on the timeline and opens "Write a post" there. */
    private fun composeIn(main: Activity, groupName: String): Activity {
        val tabs = main.findViewById<GroupsTabLayout>(R.id.groupsTabLayout)
        // Waits for the group's tab to show, then selects the tab whose custom view shows that
        // name.
        idleUntil { visibleTexts(main).contains(groupName) }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.customView?.let { v -> Screens.shows(v, groupName) } == true }.select()
        // Waits until the toolbar shows the group, so the composer opens for the selected group.
        idleUntil { main.findViewById<TextView>(R.id.groupToolbarTitleTextView).text == groupName }
        Screens.click(main, R.id.myChurchCreatePostContainer)
        // Returns the composer after idling, so its pending start-up work has run.
        return next(main).also { Screens.idle() }
    }

    /**
     * filter builds a new list under the lock, so callers can iterate it after the lock is
     * released.
     */
    private fun posts(groupId: String) = synchronized(state) { state.posts.values.filter { it.groupId == groupId } }

}

/**
 * The device's decoding of a photo a content provider serves. Robolectric's image decoder (legacy
 * graphics) reads streams and buffers but not a provider's file descriptor.
 */
@Implements(ImageDecoder::class)
class ContentImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation
        fun decodeBitmap(source: ImageDecoder.Source): Bitmap {
            // Reads the source's private fields by reflection; this works only for sources that
            // have mResolver and mUri fields and throws on others.
            fun field(name: String) = source.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(source)
            val resolver = field("mResolver") as ContentResolver
            // Opens the uri through the resolver, which reaches the provider's file, and decodes
            // the stream with BitmapFactory, closing the stream afterwards.
            return resolver.openInputStream(field("mUri") as Uri)!!.use(BitmapFactory::decodeStream)
        }
    }
}

/** A document another app (a file manager) hands over when the user picks a PDF. */
class PickedDocument : ContentProvider() {
    /**
     * The document's bytes; their count is the SIZE that query reports.
     */
    private val bytes = "%PDF-1.4 agenda".toByteArray()

    override fun onCreate() = true

    /**
     * Returns the same single row for any uri, projection, selection or order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf("agenda.pdf", bytes.size.toLong())) }

    /**
     * Writes the bytes to a cache file on every open and returns a read-only descriptor for it.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, "picked-agenda.pdf").apply { writeBytes(bytes) }, ParcelFileDescriptor.MODE_READ_ONLY
    )

    /**
     * Every uri is typed as a PDF.
     */
    override fun getType(uri: Uri) = "application/pdf"
    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
