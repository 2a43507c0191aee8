/*
 * Drives an admin's management of charities and fundraisers on the Giving tab: creating, editing
 * and stopping them, a PIN check before creating, a link preview fetched from a local web server,
 * and attaching either a photo or a PDF. Pages started for a result are handled by forResult,
 * which can nest, so a result travels back from the innermost page to the Giving tab one level at
 * a time. Every outcome is checked both on screen and in the backend state, read under its lock.
 * The charity edit test clears the description it set, since the state is shared.
 */
package app.quanonex.church.giving

import app.quanonex.church.clickItem
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.back
import app.quanonex.church.tap
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import app.quanonex.church.chooseFromAlbum
import app.quanonex.church.galleryPhoto
import app.quanonex.church.post.creatoredit.PickedDocument
import org.robolectric.Robolectric
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.answerDialog
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserViewImpl
import app.quanonex.church.fundraiser.name.FundraiserNameViewImpl
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityViewImpl
import app.quanonex.church.main.giving.charity.detail.CharityDetailViewImpl
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(AppTestRunner::class)
class GivingAdminTest {

    @After
    fun endCauses() = endCausesOfThisTest()

    /** The screen [caller] started for a result, launched; when it has finished, its result goes back to [caller]. */
    private fun forResult(caller: Activity, steps: (Activity) -> Unit) {
        val screen = next(caller)
        steps(screen)
        // steps must finish the screen, or this assertion fails; only then is its result passed
        // back to the caller.
        assertTrue(screen.isFinishing)
        Screens.returnTo(caller, screen)
    }

    @Test
    fun anAdminCreatesACharityAfterThePinCheck() {
        val main = givingTab(admin = true)
        Screens.tap(main, "Add charity")
        val create = next(main)
        assertTrue(create is CreateOrEditCharityViewImpl)
        enterPin(create)
        back(create)
        // The save item stays disabled until the form has content, checked here before anything is
        // typed.
        assertFalse(Screens.menuItem(create, R.id.createOrEditCharityMenuItem).isEnabled)
        type(create, R.id.createOrEditCharityNameTextField, "Youth work")
        type(create, R.id.createOrEditCharityDescriptionTextField, "Summer camp")
        shadowOf(create).clickMenuItem(R.id.createOrEditCharityMenuItem)
        idleUntil { create.isFinishing }
        waitForText(main, "Youth work")
        // The new charity is the last one in the backend's map, so its description is read from
        // there.
        assertEquals("Summer camp", synchronized(state) { state.charities.values.last().description })
    }

    @Test
    fun anAdminEditsACharityFromItsDetails() {
        val main = givingTab(admin = true)
        Screens.tap(main, "General fund")
        val detail = next(main)
        shadowOf(detail).clickMenuItem(R.id.editCharityMenuItem)
        val edit = next(detail)
        assertTrue(edit is CreateOrEditCharityViewImpl)
        type(edit, R.id.createOrEditCharityDescriptionTextField, "Where it is needed most")
        shadowOf(edit).clickMenuItem(R.id.createOrEditCharityMenuItem)
        idleUntil { edit.isFinishing }
        waitForText(detail, "Where it is needed most")
        // Charity 1 is the "General fund" opened above.
        assertEquals("Where it is needed most", synchronized(state) { state.charities.getValue(1).description })
        // Clears the description this test set, so the shared backend does not keep it for later
        // tests.
        synchronized(state) { state.charities.getValue(1).description = "" }
    }

    @Test
    fun anAdminStopsACharityFromItsDetails() {
        // Allocates the next charity id and stores the charity in one locked block, so the id and
        // the entry stay together.
        val charity = synchronized(state) { stubs.backend.Charity(state.nextCharityId++, "Youth work", "").also { state.charities[it.id] = it } }
        val main = givingTab(admin = true)
        Screens.tap(main, "Youth work")
        val detail = next(main)
        assertTrue(detail is CharityDetailViewImpl)
        shadowOf(detail).clickMenuItem(R.id.stopCharityMenuItem)
        waitForText(detail, "Do you want to stop Youth work?")
        // Stopping is confirmed with the dialog's negative button.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        idleUntil { detail.isFinishing && synchronized(state) { !charity.isActive } }
        idleUntil { visibleTexts(main).contains("General fund") && !visibleTexts(main).contains("Youth work") }
    }

    @Test
    fun anAdminCreatesAFundraiserWithANameAfterThePinCheckThenItsDescriptionAndLinkPreview() {
        // Port 0 lets the system pick a free port; the description below uses the real one from
        // site.address.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/roof") { ex ->
                val page = "<html><head><title>Roof repair plans</title></head><body>Plans</body></html>".toByteArray()
                // The body length is sent in the headers before the body is written and closed.
                ex.sendResponseHeaders(200, page.size.toLong()); ex.responseBody.use { it.write(page) }
            }
            start()
        }
        val main = givingTab(admin = true)
        click(main, R.id.givingCreateFundraiserButton)
        // Two nested result pages: the name page starts the create page, whose result returns to
        // the name page and then to the tab.
        forResult(main) { name ->
            assertTrue(name is FundraiserNameViewImpl)
            enterPin(name)
            back(name)
            type(name, R.id.fundraiserNameTextField, "Roof repair")
            shadowOf(name).clickMenuItem(R.id.fundraiserNameContinueMenuItem)
            forResult(name) { create ->
                assertTrue(create is CreateOrEditFundraiserViewImpl)
                type(create, R.id.createOrEditFundraiserDescriptionTextField, "See http://127.0.0.1:${site.address.port}/roof")
                // The title comes from the local page, so its appearance shows that a preview was
                // fetched.
                waitForText(create, "Roof repair plans")
                shadowOf(create).clickMenuItem(R.id.createOrEditFundraiserFinishMenuItem)
                idleUntil { create.isFinishing }
            }
        }
        // Stopped only after both pages have finished, since the preview is fetched while the
        // create page is open.
        site.stop(0)
        waitForText(main, "See http://127.0.0.1")
        val fundraiser = synchronized(state) { state.fundraisers.values.last() }
        assertEquals("Roof repair", fundraiser.name)
        // The stored preview is a map; only its title is checked.
        assertEquals("Roof repair plans", (fundraiser.linkPreviews.single() as Map<*, *>)["title"])
    }

    /** On an admin's Giving tab, the fundraiser's edit page, with its result back on the tab; returns the main page. */
    private fun editFundraiser(fundraiser: stubs.backend.Fundraiser, steps: (Activity) -> Unit): Activity {
        val main = givingTab(admin = true)
        Screens.tap(main, fundraiser.name)
        waitForText(main, fundraiser.description)
        Screens.clickItem(main, R.id.givingEditFundraiserButton)
        forResult(main, steps)
        return main
    }

    @Test
    fun anAdminEditsAndStopsAFundraiser() {
        val fundraiser = seedFundraiser("Roof repair")
        val main = editFundraiser(fundraiser) { edit ->
            type(edit, R.id.createOrEditFundraiserDescriptionTextField, "New tiles for the roof")
            shadowOf(edit).clickMenuItem(R.id.createOrEditFundraiserFinishMenuItem)
            idleUntil { edit.isFinishing }
        }
        waitForText(main, "New tiles for the roof")
        assertEquals("New tiles for the roof", synchronized(state) { fundraiser.description })

        Screens.clickItem(main, R.id.givingStopFundraiserButton)
        waitForText(main, "Do you want to stop the fundraiser Roof repair?")
        // answerDialog is called without a button here, unlike the charity stop.
        answerDialog()
        idleUntil { synchronized(state) { fundraiser.stopped } }
        idleUntil { !visibleTexts(main).contains("Roof repair") }
    }

    /** Photos and a PDF exclude each other; a chosen photo is removed, and a picked PDF is saved with the fundraiser. */
    @Test
    fun anAdminAttachesAPhotoOrAPdfToAFundraiser() {
        Screens.galleryPhoto()
        // Registers PickedDocument under the org.example.files authority so the content URI handed
        // back below can be read.
        Robolectric.setupContentProvider(PickedDocument::class.java, "org.example.files")
        val fundraiser = seedFundraiser("Roof repair")
        editFundraiser(fundraiser) { edit ->
            click(edit, R.id.createOrEditFundraiserSelectMediaButton)
            Screens.chooseFromAlbum(edit)
            val media = edit.findViewById<View>(R.id.createOrEditFundraiserImageOrVideoView)
            idleUntil { media.findViewById<View>(R.id.deleteMediaButton).isShown }
            // With a photo chosen, the PDF button stays disabled until the photo is removed.
            assertFalse(edit.findViewById<View>(R.id.createOrEditFundraiserSelectPdfButton).isEnabled)
            media.findViewById<View>(R.id.deleteMediaButton).performClick()
            idleUntil { edit.findViewById<View>(R.id.createOrEditFundraiserSelectPdfButton).isEnabled }

            click(edit, R.id.createOrEditFundraiserSelectPdfButton)
            // Answers the started picker intent with a content URI for agenda.pdf, as if a file
            // had been picked.
            shadowOf(edit).receiveResult(Screens.startedIntent(edit), Activity.RESULT_OK, Intent().setData(Uri.parse("content://org.example.files/agenda.pdf")))
            waitForText(edit, "agenda.pdf")
            assertFalse(edit.findViewById<View>(R.id.createOrEditFundraiserSelectMediaButton).isEnabled)
            // The finish item may become enabled only after a delay, so it is polled instead of
            // read once.
            idleUntil { Screens.menuItem(edit, R.id.createOrEditFundraiserFinishMenuItem).isEnabled }
            Screens.clickMenuItem(edit, R.id.createOrEditFundraiserFinishMenuItem)
            idleUntil { edit.isFinishing }
        }
        // The photo removed earlier must not have been saved; only the PDF remains.
        idleUntil { synchronized(state) { fundraiser.images.isEmpty() && fundraiser.pdfs.singleOrNull()?.get("name") == "agenda.pdf" } }
    }
}
