/*
 * Robolectric tests of the media pages: choosing a profile picture from device albums, the camera
 * or the system picker, cropping it, attaching photos, a video or a PDF to a new post, and viewing
 * a fundraiser's media in the fullscreen gallery. Device files are put into the media store
 * through Screens.mediaStore and deviceMedia, and backend files through storeFile on the test
 * backend's state. Pages are followed with next and returnTo, and results from the camera or
 * picker are delivered by hand with receiveResult. The profile-picture tests enter through
 * chooseProfilePicture, which also sets main for tests that later hand a result back to it.
 */
package app.quanonex.church.media

import app.quanonex.church.tap
import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.mediaStore
import app.quanonex.church.savedMedia
import app.quanonex.church.TestSetUp
import app.quanonex.church.giving.endCausesOfThisTest
import app.quanonex.church.giving.givingTab
import app.quanonex.church.giving.seedFundraiser
import org.junit.After
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import stubs.backend.Fundraiser
import stubs.backend.Part
import stubs.backend.imageOfKey
import stubs.backend.storeFile
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import android.view.View
import app.quanonex.church.choosemedia.ChooseMediaViewImpl
import app.quanonex.church.cropphoto.CropPhotoView
import app.quanonex.church.cropphoto.CropPhotoViewImpl
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import android.app.DownloadManager
import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import app.quanonex.church.common.ui.EasyViewPager
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import com.google.android.exoplayer2.ui.PlayerView
import org.robolectric.shadows.ShadowToast
import com.google.android.material.tabs.TabLayout
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(AppTestRunner::class)
class MediaTest {
    /**
     * Set by chooseProfilePicture and read when the choose page's result goes back to the main
     * screen; reading it before that call throws.
     */
    private lateinit var main: Activity
    /**
     * A getter, so each access reads the state of the backend as it is at that moment.
     */
    private val state get() = TestSetUp.backend.state

    /**
     * The giving tests' cleanup runs after each test, since some tests here seed fundraisers
     * through the giving helpers.
     */
    @After
    fun endCauses() = endCausesOfThisTest()

    /** The device's albums show; a filter narrows them; a photo of the album opens the crop page. */
    @Test
    fun chooseMediaShowsTheAlbumsAndFiltersThem() {
        Screens.mediaStore()
        deviceMedia("Camera", "beach.jpg", 400, 300)
        val party = deviceMedia("Family", "party.png", 200, 200)
        val choose = chooseProfilePicture()
        idleUntil { visibleTexts(choose).containsAll(listOf("Camera", "Family", "Take a picture", "Select a picture")) }

        chip(choose, "Family").performClick()
        // drop(3) leaves out the first three visible texts. After the Family chip is clicked, only
        // the Family album and the two action rows remain.
        idleUntil { "Camera" !in visibleTexts(choose).drop(3) }
        assertEquals(listOf("Family", "Take a picture", "Select a picture"), visibleTexts(choose).drop(3))
        // With the section headers counted, position 3 is the single Family photo, so its uri must
        // be what reaches the crop page.
        tapRow(choose, 3)
        assertEquals(party, cropPage(choose).localImage()?.uri)
    }

    /** Without the storage permission the page says so. */
    @Test
    fun chooseMediaWithoutTheStoragePermissionSaysSo() {
        Screens.mediaStore()
        val choose = chooseProfilePicture(granted = false)
        val request = shadowOf(choose).lastRequestedPermission
        // Only the read-storage permission is requested, as the test granted none.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The denial is delivered by hand, because no permission dialog runs under Robolectric.
        choose.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { visibleTexts(choose).any { it.contains("needs access to your storage") } }
    }

    /** "Take a picture" opens the camera on a new media entry; its photo goes on to the crop page. */
    @Test
    fun aPhotoTakenWithTheCameraGoesOnToTheCropPage() {
        Screens.mediaStore()
        val choose = chooseProfilePicture()
        idleUntil { "Take a picture" in visibleTexts(choose) }
        Screens.tap(choose, "Take a picture")
        idleUntil { shadowOf(choose).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(choose).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera is expected to write to the uri the app put in EXTRA_OUTPUT, so the test
        // writes a 640×480 JPEG there itself.
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        choose.contentResolver.openOutputStream(photo)!!.use { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpeg", it) }
        // RESULT_OK comes with no data intent, as the photo is already at the output uri.
        shadowOf(choose).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val image = cropPage(choose).localImage()!!
        assertEquals(photo, image.uri)
        // The crop page's size comes from the written file, 640 by 480.
        assertEquals(640 to 480, image.width to image.height)
    }

    /** "Select a picture" opens the system picker; the picture it returns goes on to the crop page. */
    @Test
    fun aPictureFromTheSystemPickerGoesOnToTheCropPage() {
        Screens.mediaStore()
        val picked = deviceMedia("Downloads", "flyer.jpg", 300, 500)
        val choose = chooseProfilePicture()
        idleUntil { "Select a picture" in visibleTexts(choose) }
        Screens.tap(choose, "Select a picture")
        idleUntil { shadowOf(choose).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(choose).nextStartedActivityForResult.intent
        // The app wraps its ACTION_PICK intent in a chooser; the inner picker is taken out of
        // EXTRA_INTENT.
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_PICK, chooser.action to picker.action)
        assertEquals("image/*", picker.type)
        // The result goes to the chooser intent that was started, with the picked file's uri as
        // its data.
        shadowOf(choose).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, cropPage(choose).localImage()?.uri)
    }

    /** A post's media: several photos and a video chosen, then the finish button hands them to the post page. */
    @Test
    fun severalPhotosAndAVideoGoToThePostPage() {
        Screens.mediaStore()
        deviceMedia("Camera", "beach.jpg", 400, 300)
        deviceMedia("Camera", "choir.mp4", 1280, 720)
        // This path does not use chooseProfilePicture, so storage access is granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Screens.signedInMain(TestAccounts.registered(admin = true))
        idleUntil { main.findViewById<View>(R.id.myChurchCreatePostContainer)?.isShown == true }
        click(main, R.id.myChurchCreatePostContainer)
        val post = next(main)
        click(post, R.id.createOrEditPostSelectMediaButton)
        val choose = next(post)
        // "1:15" is the 75 000 ms duration that deviceMedia gives the mp4, so its appearance means
        // the video's row has loaded.
        idleUntil { "1:15" in visibleTexts(choose) }
        // Positions 4 and 5, headers counted, are tapped as the photo and the video this test
        // chooses.
        tapRow(choose, 4)
        tapRow(choose, 5)
        shadowOf(choose).clickMenuItem(R.id.finishMenuItem)
        assertTrue(choose.isFinishing)
        Screens.returnTo(post, choose)
        val attached = post.findViewById<View>(R.id.createOrEditPostImageOrVideoView)
        // A shown second media button means both chosen items reached the post page.
        idleUntil { attached.findViewById<View>(R.id.secondMediaButton).isShown }
        assertTrue(attached.findViewById<View>(R.id.firstMediaButton).isShown)

        // The post page's gallery shows them without the download the post page does not allow.
        attached.findViewById<View>(R.id.secondMediaButton).findViewById<View>(R.id.button).performClick()
        val gallery = next(post)
        assertTrue(gallery is FullscreenMediaGalleryViewImpl)
        // The gallery opened from the post page has no download menu item.
        assertNull(shadowOf(gallery).optionsMenu.findItem(R.id.fullScreenGalleryMenuItem))
    }

    /** The chosen photo is cropped square; the crop comes back through the choose page to the profile, which uploads it. */
    @Test
    fun aCroppedPhotoBecomesTheProfilePicture() {
        val (choose, crop) = cropPageOfAPhoto()
        click(crop, R.id.doneButton)
        idleUntil { crop.isFinishing }
        Screens.returnTo(choose, crop)
        assertTrue(choose.isFinishing)
        Screens.returnTo(main, choose)

        // The most recently added account is taken as the one that chooseProfilePicture signed in.
        val me = synchronized(state) { state.accounts.values.last() }
        idleUntil { synchronized(state) { me.image } != null }
        // The image map's "key" names the uploaded file in state.files. Equal width and height
        // show that the 400×300 photo was cropped square.
        val uploaded = synchronized(state) { state.files.getValue(me.image!!["key"] as String) }
        assertEquals(uploaded.width, uploaded.height)
        assertTrue(uploaded.width > 0)
    }

    /** The crop page's back button returns to the choose page without a picture. */
    @Test
    fun theCropPageGoesBackWithoutAPicture() {
        val (choose, crop) = cropPageOfAPhoto()
        crop.onBackPressed()
        assertTrue(crop.isFinishing)
        // Back gives RESULT_CANCELED, so no picture travels back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        Screens.returnTo(choose, crop)
        // The choose page stays open after a cancelled crop.
        assertFalse(choose.isFinishing)
    }

    /** A fundraiser's photo opens the gallery there; the menu downloads it; a swipe back plays the video; back closes. */
    @Test
    fun theGalleryDownloadsThePhotoAndPlaysTheVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fundraiser = fundraiserWithMedia()
        val main = givingTab()
        // Tab 1 of the giving tabs shows the fundraiser content seeded by fundraiserWithMedia.
        main.findViewById<TabLayout>(R.id.givingTabLayout).getTabAt(1)!!.select()
        idleUntil { main.findViewById<View>(R.id.fundraiserContentViewImageOrVideoView)?.isShown == true }
        main.findViewById<View>(R.id.fundraiserContentViewImageOrVideoView).findViewById<View>(R.id.thirdMediaButton).findViewById<View>(R.id.button).performClick()
        val gallery = next(main)
        assertTrue(gallery is FullscreenMediaGalleryViewImpl)
        val pager = gallery.findViewById<EasyViewPager>(R.id.viewPager)
        // The third media button opens the gallery on page 1, whose file is images[0], the one the
        // download must fetch.
        idleUntil { pager.currentPage == 1 }

        shadowOf(gallery).clickMenuItem(R.id.fullScreenGalleryMenuItem)
        idleUntil { ShadowToast.getTextOfLatestToast() == "The file has started downloading." }
        // The first request recorded by the DownloadManager shadow is the one started from the
        // menu.
        val download = shadowOf(gallery.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(fileUrl(fundraiser.images[0]), shadowOf(download).uri.toString())

        swipeToThePreviousPage(pager)
        // A lambda, so that each call looks up page 0's player again instead of holding a view
        // that may not be bound yet.
        val player = { pager.findViewHolder(0)?.itemView?.findViewById<PlayerView>(R.id.playerView) }
        idleUntil { player()?.player?.currentMediaItem != null }
        assertTrue(player()!!.isShown)
        // The player must be loading the video's key from the backend's file address.
        assertEquals(fileUrl(fundraiser.videos[0]), player()!!.player!!.currentMediaItem!!.playbackProperties!!.uri.toString())

        gallery.onBackPressed()
        assertTrue(gallery.isFinishing)
    }

    /** A PDF from the system picker is attached to a new post, and opens in the PDF viewer; a vanished one can't be opened. */
    @Test
    fun aPickedPdfIsAttachedAndOpensInTheViewer() {
        Screens.mediaStore()
        // The test expects the thumbnail to take the MediaBox size in these bytes, 200 by 100.
        val pdf = deviceMedia("Download", "rota.pdf", bytes = "%PDF-1.4 /MediaBox [0 0 200 100] rota".toByteArray())
        val main = Screens.signedInMain()
        idleUntil { main.findViewById<View>(R.id.myChurchCreatePostContainer)?.isShown == true }
        click(main, R.id.myChurchCreatePostContainer)
        val post = next(main)
        click(post, R.id.createOrEditPostSelectPdfButton)
        val chooser = shadowOf(post).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "application/pdf", picker.action to picker.type)

        // Appending "0" gives a uri with no stored row, so the app shows an error first. The real
        // uri is delivered afterwards.
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(pdf, "0")))
        idleUntil { "The file could not be opened." in visibleTexts(post) }
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pdf))
        idleUntil { "rota.pdf" in visibleTexts(post) }
        val thumbnail = post.findViewById<View>(R.id.createOrEditPostPdfView).findViewById<ImageView>(R.id.pdfImageView)
        idleUntil { (thumbnail.drawable as? BitmapDrawable)?.bitmap != null }
        // The thumbnail bitmap is expected to be exactly the 200×100 page size.
        assertEquals(200 to 100, (thumbnail.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        post.findViewById<View>(R.id.createOrEditPostPdfView).findViewById<View>(R.id.button).performClick()
        val viewer = Screens.startedIntent(post)
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets the same content uri the picker returned, typed as a PDF.
        assertEquals(pdf to "application/pdf", viewer.data to viewer.type)
    }

    /** A fundraiser's PDF is downloaded from the stand-in's CDN into Downloads, then opens in the PDF viewer. */
    @Test
    fun aFundraisersPdfIsDownloadedThenOpensInTheViewer() {
        Screens.mediaStore()
        val fundraiser = fundraiserWithMedia()
        val main = givingTab()
        main.findViewById<TabLayout>(R.id.givingTabLayout).getTabAt(1)!!.select()
        idleUntil { "programme.pdf" in visibleTexts(main) }
        val pdfButton = main.findViewById<View>(R.id.fundraiserContentViewPdfView).findViewById<View>(R.id.button)
        pdfButton.performClick()
        // The saved download's display name is expected to be the file's key.
        val key = fundraiser.pdfs[0]["key"] as String
        val saved = {
            main.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(key), null)!!.use { it.count }
        }
        idleUntil { saved() == 1 }
        // After the file is saved, a second click is expected to open the viewer rather than start
        // another download.
        pdfButton.performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val viewer = Screens.startedIntent(main)
        assertEquals("application/pdf", viewer.type)
        // The viewer's uri must read back exactly the bytes stored on the backend.
        assertEquals("%PDF-1.4 programme", String(main.contentResolver.openInputStream(viewer.data!!)!!.use { it.readBytes() }))
    }

    /** Main → Profile tab → change picture, with the storage and camera permissions granted. */
    private fun chooseProfilePicture(granted: Boolean = true): Activity {
        // With granted false, nothing is granted, so the choose page must request storage access.
        if (granted) shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        main = Screens.signedInMain()
        Screens.selectTab(main, R.id.navigationItemUserProfile)
        click(main, R.id.userProfileChangeProfilePictureButton)
        return next(main).also { assertTrue(it is ChooseMediaViewImpl) }
    }

    /** The choose page of the profile picture, and the crop page of the device's one photo tapped there. */
    private fun cropPageOfAPhoto(): Pair<Activity, Activity> {
        Screens.mediaStore()
        deviceMedia("Camera", "beach.jpg", 400, 300)
        val choose = chooseProfilePicture()
        idleUntil { "Camera" in visibleTexts(choose) }
        // Position 3, headers counted, is the single Camera photo seeded just above.
        tapRow(choose, 3)
        return choose to next(choose)
    }

    /** The crop page the screen opened, launched; its controller's data. */
    private fun cropPage(screen: Activity): CropPhotoView.DataSource {
        // The crop page starts only after the tapped or returned photo has been processed, so the
        // test waits for it.
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val crop = next(screen)
        assertTrue(crop is CropPhotoViewImpl)
        return (crop as CropPhotoViewImpl).dataSource
    }

    /** A fundraiser of the church with a video (and its poster), two photos and a PDF (and its first page) on the stand-in. */
    private fun fundraiserWithMedia(): Fundraiser {
        // Stores the bytes on the backend under the lock and returns the key of the new file.
        fun stored(name: String, bytes: ByteArray) = synchronized(state) { state.storeFile(Part(name, name, null, bytes)) }
        // The video map holds the video's key and its poster's key together with the poster's
        // size, 320 by 180.
        val video = mapOf("key" to stored("choir.mp4", ByteArray(64)), "imageKey" to stored("poster.jpg", picture(320, 180)),
            "imageWidth" to 320, "imageHeight" to 180)
        val photos = listOf(stored("hall.jpg", picture(640, 480)), stored("stage.jpg", picture(480, 640)))
        val pdf = mapOf("name" to "programme.pdf", "key" to stored("programme.pdf", "%PDF-1.4 programme".toByteArray()),
            "imageKey" to stored("programme.png", picture(60, 80)), "size" to 18L)
        return seedFundraiser("Choir tour").also {
            synchronized(state) {
                it.videos = listOf(video.toMutableMap())
                // imageOfKey turns each stored photo key into the image map that a fundraiser
                // holds.
                it.images = photos.map { key -> state.imageOfKey(key) }
                it.pdfs = listOf(pdf.toMutableMap())
            }
        }
    }

    /** A finger's swipe to the right, over most of the pager's width. */
    private fun swipeToThePreviousPage(pager: EasyViewPager) {
        val inner = pager.getChildAt(0) as ViewPager2
        inner.beginFakeDrag()
        // Eight drags of a tenth of the width each move 80% of the width. Each is followed by 16
        // ms of main-looper time, so the pager sees a drag over time and not a jump.
        repeat(8) { inner.fakeDragBy(inner.width / 10f); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        inner.endFakeDrag()
        Screens.idle()
    }

    /** The address of a stored file on the stand-in's CDN. */
    private fun fileUrl(media: Map<String, Any?>) = "${TestSetUp.backend.baseUrl}/${media["key"]}"

    /**
     * Encodes a blank RGB image of the given size with ImageIO in the given format, such as "png".
     */
    private fun picture(width: Int, height: Int, format: String = "jpeg"): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

    /**
     * A file saved on the device in the folder [album]: a picture (a real JPEG or PNG of that size)
     * or an MP4 video (of 1:15) in the media store's Images or Video, a PDF (of those bytes) in its
     * Downloads; its uri.
     */
    private fun deviceMedia(album: String, name: String, width: Int = 0, height: Int = 0, bytes: ByteArray = ByteArray(64)): Uri {
        // The file extension picks the MIME type; an extension missing from TYPES makes getValue
        // throw.
        val type = TYPES.getValue(name.substringAfterLast('.'))
        // The MIME prefix picks the collection. Images get a real encoded picture in the format
        // after the slash, so "image/png" gives "png". Videos and PDFs get the given bytes.
        val (collection, content) = when (type.substringBefore('/')) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to picture(width, height, type.substringAfter('/'))
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to bytes
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to bytes
        }
        return Screens.savedMedia(collection, content, MediaStore.MediaColumns.DISPLAY_NAME to name, MediaStore.MediaColumns.MIME_TYPE to type,
            MediaStore.MediaColumns.RELATIVE_PATH to "$album/", MediaStore.MediaColumns.WIDTH to width, MediaStore.MediaColumns.HEIGHT to height,
            MediaStore.MediaColumns.DURATION to if (type == "video/mp4") 75_000L else 0L)
    }

    private fun chip(activity: Activity, text: String): Chip =
        activity.findViewById<ChipGroup>(R.id.filterChipGroup).children.map { it as Chip }.first { it.text == text }

    /** Taps the grid's item at [position] (its section headers counted). */
    private fun tapRow(activity: Activity, position: Int) {
        val grid = activity.findViewById<RecyclerView>(R.id.gridRecyclerView)
        // The item must already be laid out at that adapter position, or !! fails; idle afterwards
        // lets the click's work run.
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Screens.idle()
    }
}

/**
 * The only four extensions deviceMedia accepts, each mapped to its MIME type.
 */
private val TYPES = mapOf("jpg" to "image/jpeg", "png" to "image/png", "mp4" to "video/mp4", "pdf" to "application/pdf")
