/*
 * Covers sharing the Giving tab's link and QR code, and opening a fundraiser's image, PDF and link
 * preview. The first test registers a chat app for plain-text sends and grants storage access. It
 * then opens the share sheet once per choice and checks the clipboard, the download request, the
 * sent intent and the prefilled post. The second test seeds a fundraiser's files and media
 * straight into the backend state under its lock, clicks each part of its content view and reads
 * the started intents.
 */
package app.quanonex.church.giving

import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.tap
import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.startedIntent
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.StoredFile
import stubs.backend.placeholderPng

@RunWith(AppTestRunner::class)
class GivingShareAndMediaTest {

    @After
    fun endCauses() = endCausesOfThisTest()

    @Test
    fun theGivingQrCodeIsCopiedDownloadedSentToAnAppOrPostedInAGroup() {
        val application = RuntimeEnvironment.getApplication()
        val chat = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                // A non-localized label gives the app the name "Chat", which the test taps in the
                // sheet below.
                packageName = "org.example.chat"; name = "org.example.chat.Share"; nonLocalizedLabel = "Chat"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.chat" }
            }
        }
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), chat)
        // Granted up front so the download goes ahead without a permission request.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = givingTab()
        val link = "https://give.parishapp.example/org.example.churchapp"

        click(main, R.id.givingShareButton)
        assertTrue(visibleTexts(main).containsAll(listOf("Share the charities", link)))
        Screens.tap(main, "Copy link")
        assertEquals(link, (application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        // The sheet is opened again before each choice.
        click(main, R.id.givingShareButton)
        Screens.tap(main, "Download")
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("download") == true }
        val downloads = shadowOf(application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The QR image is requested from the backend's base URL.
        assertEquals("${TestSetUp.backend.baseUrl}/church-qr.png", shadowOf(downloads.getRequest(0)).uri.toString())

        click(main, R.id.givingShareButton)
        Screens.tap(main, "Chat")
        val sent = startedIntent(main)
        // The intent names the chosen app's activity explicitly.
        assertEquals("org.example.chat.Share", sent.component!!.className)
        assertEquals("Give with this link: $link", sent.getStringExtra(Intent.EXTRA_TEXT))

        click(main, R.id.givingShareButton)
        // Tapping a group in the sheet opens a new post with the charities text already filled in.
        Screens.tap(main, "GKV Voorburg (Franse Kerk)")
        val post = next(main)
        assertTrue(post is CreateOrEditPostViewImpl)
        waitForText(post, "This week's charities: General fund")
    }

    @Test
    fun aFundraisersImagesPdfAndLinkOpen() {
        val pdfBytes = "%PDF-1.4 plans".toByteArray()
        val fundraiser = seedFundraiser("Roof repair").also {
            synchronized(state) {
                // The image and the PDF are served from the backend's files map under the keys
                // that the fundraiser's lists refer to.
                state.files["roof.png"] = placeholderPng()
                state.files["plans.pdf"] = StoredFile(pdfBytes, "application/pdf", "plans.pdf", 0, 0)
                it.images = listOf(mutableMapOf("key" to "roof.png", "thumbnailKey" to "roof.png", "imageWidth" to 64, "imageHeight" to 64))
                it.pdfs = listOf(mutableMapOf("name" to "plans.pdf", "key" to "plans.pdf", "imageKey" to "roof.png", "size" to pdfBytes.size))
                // The preview has a URL and a title but no description or image.
                it.linkPreviews = listOf(mapOf("url" to "https://roof.example.org/", "title" to "The roof", "description" to null, "imageUrl" to null))
            }
        }
        val main = givingTab()
        Screens.tap(main, fundraiser.name)
        waitForText(main, "The roof")
        val content = main.findViewById<android.view.View>(R.id.fundraiserContentView)

        content.findViewById<android.view.View>(R.id.fundraiserContentViewImageOrVideoView).findViewById<android.view.View>(R.id.button).performClick()
        assertTrue(next(main) is FullscreenMediaGalleryViewImpl)

        val pdf = content.findViewById<android.view.View>(R.id.fundraiserContentViewPdfView).findViewById<android.view.View>(R.id.button)
        pdf.performClick()
        // The first click fetches the PDF; the second can open it only once the repository's copy
        // of the fundraiser has a uri for it. single() fails unless the repository holds exactly
        // one fundraiser with exactly one PDF.
        idleUntil { fundraiser.pdfs.isNotEmpty() && givingRepository().fundraisers.single().pdfs.single().uri != null }
        pdf.performClick()
        // Waits until an activity has been started before reading its intent.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val opened = startedIntent(main)
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The PDF is opened with its MIME type, so any app that views PDFs can handle it.
        assertEquals("application/pdf", opened.type)

        content.findViewById<android.view.View>(R.id.linkPreviewButton).performClick()
        Screens.idle()
        // The link preview opens its own URL.
        assertEquals("https://roof.example.org/", startedIntent(main).dataString)
    }
}
