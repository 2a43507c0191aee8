package app.quanonex.church.media

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.Screens.clickText
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.giving.endCausesOfThisTest
import app.quanonex.church.giving.givingTab
import app.quanonex.church.giving.seedFundraiser
import org.junit.After
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.FileInputStream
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(AppTestRunner::class)
@Config(shadows = [DevicePdfRenderer::class, DevicePdfRenderer.Page::class])
class MediaTest {
    private lateinit var main: Activity
    private val state get() = TestSetUp.backend.state

    @After
    fun endCauses() = endCausesOfThisTest()

    /** Job 100: the device's albums show; a filter narrows them; a photo of the album opens the crop page. */
    @Test
    fun chooseMediaShowsTheAlbumsAndFiltersThem() {
        val media = DeviceMedia.install()
        media.add("Camera", "beach.jpg", 400, 300)
        val party = media.add("Family", "party.png", 200, 200)
        val choose = chooseProfilePicture()
        idleUntil { visibleTexts(choose).containsAll(listOf("Camera", "Family", "Take a picture", "Select a picture")) }

        chip(choose, "Family").performClick()
        idleUntil { "Camera" !in visibleTexts(choose).drop(3) }
        assertEquals(listOf("Family", "Take a picture", "Select a picture"), visibleTexts(choose).drop(3))
        tapRow(choose, 3)
        assertEquals(party, cropPage(choose).localImage()?.uri)
    }

    /** Job 100: without the storage permission the page says so. */
    @Test
    fun chooseMediaWithoutTheStoragePermissionSaysSo() {
        DeviceMedia.install()
        val choose = chooseProfilePicture(granted = false)
        val request = shadowOf(choose).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        choose.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { visibleTexts(choose).any { it.contains("needs access to your storage") } }
    }

    /** Job 100: "Take a picture" opens the camera on a new media entry; its photo goes on to the crop page. */
    @Test
    fun aPhotoTakenWithTheCameraGoesOnToTheCropPage() {
        DeviceMedia.install()
        val choose = chooseProfilePicture()
        idleUntil { "Take a picture" in visibleTexts(choose) }
        clickText(choose, "Take a picture")
        idleUntil { shadowOf(choose).peekNextStartedActivityForResult() != null }
        val camera = shadowOf(choose).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        choose.contentResolver.openOutputStream(photo)!!.use { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpeg", it) }
        shadowOf(choose).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val image = cropPage(choose).localImage()!!
        assertEquals(photo, image.uri)
        assertEquals(640 to 480, image.width to image.height)
    }

    /** Job 100: "Select a picture" opens the system picker; the picture it returns goes on to the crop page. */
    @Test
    fun aPictureFromTheSystemPickerGoesOnToTheCropPage() {
        val media = DeviceMedia.install()
        val picked = media.add("Downloads", "flyer.jpg", 300, 500)
        val choose = chooseProfilePicture()
        idleUntil { "Select a picture" in visibleTexts(choose) }
        clickText(choose, "Select a picture")
        idleUntil { shadowOf(choose).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(choose).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_PICK, chooser.action to picker.action)
        assertEquals("image/*", picker.type)
        shadowOf(choose).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, cropPage(choose).localImage()?.uri)
    }

    /** Job 100: a post's media: several photos and a video chosen, then the finish button hands them to the post page. */
    @Test
    fun severalPhotosAndAVideoGoToThePostPage() {
        val media = DeviceMedia.install()
        media.add("Camera", "beach.jpg", 400, 300)
        media.add("Camera", "choir.mp4", 1280, 720)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Screens.signedInMain(TestAccounts.registered(admin = true))
        idleUntil { main.findViewById<View>(R.id.myChurchCreatePostContainer)?.isShown == true }
        click(main, R.id.myChurchCreatePostContainer)
        val post = next(main)
        click(post, R.id.createOrEditPostSelectMediaButton)
        val choose = next(post)
        idleUntil { "1:15" in visibleTexts(choose) }
        tapRow(choose, 4)
        tapRow(choose, 5)
        shadowOf(choose).clickMenuItem(R.id.finishMenuItem)
        assertTrue(choose.isFinishing)
        returnResult(choose, post)
        val attached = post.findViewById<View>(R.id.createOrEditPostImageOrVideoView)
        idleUntil { attached.findViewById<View>(R.id.secondMediaButton).isShown }
        assertTrue(attached.findViewById<View>(R.id.firstMediaButton).isShown)

        // Job 102: the post page's gallery shows them without the download the post page does not allow.
        attached.findViewById<View>(R.id.secondMediaButton).findViewById<View>(R.id.button).performClick()
        val gallery = next(post)
        assertTrue(gallery is FullscreenMediaGalleryViewImpl)
        assertNull(shadowOf(gallery).optionsMenu.findItem(R.id.fullScreenGalleryMenuItem))
    }

    /** Job 101: the chosen photo is cropped square; the crop comes back through the choose page to the profile, which uploads it. */
    @Test
    fun aCroppedPhotoBecomesTheProfilePicture() {
        val (choose, crop) = cropPageOfAPhoto()
        click(crop, R.id.doneButton)
        idleUntil { crop.isFinishing }
        returnResult(crop, choose)
        assertTrue(choose.isFinishing)
        returnResult(choose, main)

        val me = synchronized(state) { state.accounts.values.last() }
        idleUntil { synchronized(state) { me.image } != null }
        val uploaded = synchronized(state) { state.files.getValue(me.image!!["key"] as String) }
        assertEquals(uploaded.width, uploaded.height)
        assertTrue(uploaded.width > 0)
    }

    /** Job 101: the crop page's back button returns to the choose page without a picture. */
    @Test
    fun theCropPageGoesBackWithoutAPicture() {
        val (choose, crop) = cropPageOfAPhoto()
        crop.onBackPressed()
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        returnResult(crop, choose)
        assertFalse(choose.isFinishing)
    }

    /** Job 102: a fundraiser's photo opens the gallery there; the menu downloads it; a swipe back plays the video; back closes. */
    @Test
    fun theGalleryDownloadsThePhotoAndPlaysTheVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val fundraiser = fundraiserWithMedia()
        val main = givingTab()
        main.findViewById<TabLayout>(R.id.givingTabLayout).getTabAt(1)!!.select()
        idleUntil { main.findViewById<View>(R.id.fundraiserContentViewImageOrVideoView)?.isShown == true }
        main.findViewById<View>(R.id.fundraiserContentViewImageOrVideoView).findViewById<View>(R.id.thirdMediaButton).findViewById<View>(R.id.button).performClick()
        val gallery = next(main)
        assertTrue(gallery is FullscreenMediaGalleryViewImpl)
        val pager = gallery.findViewById<EasyViewPager>(R.id.viewPager)
        idleUntil { pager.currentPage == 1 }

        shadowOf(gallery).clickMenuItem(R.id.fullScreenGalleryMenuItem)
        idleUntil { ShadowToast.getTextOfLatestToast() == "The file has started downloading." }
        val download = shadowOf(gallery.getSystemService(DownloadManager::class.java)).getRequest(0)
        assertEquals(fileUrl(fundraiser.images[0]), shadowOf(download).uri.toString())

        swipeToThePreviousPage(pager)
        val player = { pager.findViewHolder(0)?.itemView?.findViewById<PlayerView>(R.id.playerView) }
        idleUntil { player()?.player?.currentMediaItem != null }
        assertTrue(player()!!.isShown)
        assertEquals(fileUrl(fundraiser.videos[0]), player()!!.player!!.currentMediaItem!!.playbackProperties!!.uri.toString())

        gallery.onBackPressed()
        assertTrue(gallery.isFinishing)
    }

    /** Job 103: a PDF from the system picker is attached to a new post, and opens in the PDF viewer; a vanished one can't be opened. */
    @Test
    fun aPickedPdfIsAttachedAndOpensInTheViewer() {
        val media = DeviceMedia.install()
        val pdf = media.add("Download", "rota.pdf", bytes = "%PDF-1.4 /MediaBox [0 0 200 100] rota".toByteArray())
        val main = Screens.signedInMain()
        idleUntil { main.findViewById<View>(R.id.myChurchCreatePostContainer)?.isShown == true }
        click(main, R.id.myChurchCreatePostContainer)
        val post = next(main)
        click(post, R.id.createOrEditPostSelectPdfButton)
        val chooser = shadowOf(post).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "application/pdf", picker.action to picker.type)

        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(pdf, "0")))
        idleUntil { "The file could not be opened." in visibleTexts(post) }
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pdf))
        idleUntil { "rota.pdf" in visibleTexts(post) }
        val thumbnail = post.findViewById<View>(R.id.createOrEditPostPdfView).findViewById<ImageView>(R.id.pdfImageView)
        idleUntil { thumbnail.drawable != null }
        assertEquals(200 to 100, (thumbnail.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        post.findViewById<View>(R.id.createOrEditPostPdfView).findViewById<View>(R.id.button).performClick()
        val viewer = Screens.startedIntent(post)
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(pdf to "application/pdf", viewer.data to viewer.type)
    }

    /** Job 103: a fundraiser's PDF is downloaded from the stand-in's CDN into Downloads, then opens in the PDF viewer. */
    @Test
    fun aFundraisersPdfIsDownloadedThenOpensInTheViewer() {
        val media = DeviceMedia.install()
        val fundraiser = fundraiserWithMedia()
        val main = givingTab()
        main.findViewById<TabLayout>(R.id.givingTabLayout).getTabAt(1)!!.select()
        idleUntil { "programme.pdf" in visibleTexts(main) }
        val pdfButton = main.findViewById<View>(R.id.fundraiserContentViewPdfView).findViewById<View>(R.id.button)
        pdfButton.performClick()
        val key = fundraiser.pdfs[0]["key"] as String
        val saved = { media.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, arrayOf(key), null).use { it.count } }
        idleUntil { saved() == 1 }
        pdfButton.performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val viewer = Screens.startedIntent(main)
        assertEquals("application/pdf", viewer.type)
        assertEquals("%PDF-1.4 programme", String(media.bytes(viewer.data!!)))
    }

    /** Main → Profile tab → change picture, with the storage and camera permissions granted. */
    private fun chooseProfilePicture(granted: Boolean = true): Activity {
        if (granted) shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        main = Screens.signedInMain()
        Screens.selectTab(main, R.id.navigationItemUserProfile)
        click(main, R.id.userProfileChangeProfilePictureButton)
        return next(main).also { assertTrue(it is ChooseMediaViewImpl) }
    }

    /** The choose page of the profile picture, and the crop page of the device's one photo tapped there. */
    private fun cropPageOfAPhoto(): Pair<Activity, Activity> {
        DeviceMedia.install().add("Camera", "beach.jpg", 400, 300)
        val choose = chooseProfilePicture()
        idleUntil { "Camera" in visibleTexts(choose) }
        tapRow(choose, 3)
        return choose to next(choose)
    }

    /** The crop page the screen opened, launched; its controller's data. */
    private fun cropPage(screen: Activity): CropPhotoView.DataSource {
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val crop = next(screen)
        assertTrue(crop is CropPhotoViewImpl)
        return (crop as CropPhotoViewImpl).dataSource
    }

    /** A fundraiser of the church with a video (and its poster), two photos and a PDF (and its first page) on the stand-in. */
    private fun fundraiserWithMedia(): Fundraiser {
        fun stored(name: String, bytes: ByteArray) = synchronized(state) { state.storeFile(Part(name, name, null, bytes)) }
        val video = mapOf("key" to stored("choir.mp4", ByteArray(64)), "imageKey" to stored("poster.jpg", jpeg(320, 180)),
            "imageWidth" to 320, "imageHeight" to 180)
        val photos = listOf(stored("hall.jpg", jpeg(640, 480)), stored("stage.jpg", jpeg(480, 640)))
        val pdf = mapOf("name" to "programme.pdf", "key" to stored("programme.pdf", "%PDF-1.4 programme".toByteArray()),
            "imageKey" to stored("programme.png", jpeg(60, 80)), "size" to 18L)
        return seedFundraiser("Choir tour").also {
            synchronized(state) {
                it.videos = listOf(video.toMutableMap())
                it.images = photos.map { key -> state.imageOfKey(key) }
                it.pdfs = listOf(pdf.toMutableMap())
            }
        }
    }

    /** A finger's swipe to the right, over most of the pager's width. */
    private fun swipeToThePreviousPage(pager: EasyViewPager) {
        val inner = pager.getChildAt(0) as ViewPager2
        inner.beginFakeDrag()
        repeat(8) { inner.fakeDragBy(inner.width / 10f); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        inner.endFakeDrag()
        Screens.idle()
    }

    /** The address of a stored file on the stand-in's CDN. */
    private fun fileUrl(media: Map<String, Any?>) = "${TestSetUp.backend.baseUrl}/${media["key"]}"

    private fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", it) }.toByteArray()

    /** The host's hand-back of the finished [screen]'s result to the [caller] that started it for one. */
    private fun returnResult(screen: Activity, caller: Activity) {
        shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Screens.idle()
    }

    private fun chip(activity: Activity, text: String): Chip =
        activity.findViewById<ChipGroup>(R.id.filterChipGroup).children.map { it as Chip }.first { it.text == text }

    /** Taps the grid's item at [position] (its section headers counted). */
    private fun tapRow(activity: Activity, position: Int) {
        val grid = activity.findViewById<RecyclerView>(R.id.gridRecyclerView)
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        Screens.idle()
    }
}

/**
 * The device's media store (Robolectric has none): rows the test adds, each backed by a file, as
 * the MediaStore provider serves them to the app (queries, reads, and the camera's inserts).
 */
class DeviceMedia : ContentProvider() {
    class Row(val id: Long, val bucket: String, val name: String, val mimeType: String?, val width: Int, val height: Int,
              val file: File, val duration: Long = 0)

    private val rows = mutableListOf<Row>()

    companion object {
        /** An empty media store, installed as the device's. */
        fun install(): DeviceMedia = Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
    }

    /** Adds a picture (a real JPEG or PNG of that size), an MP4 video or a PDF (of those bytes) to the album [bucket]; its uri. */
    fun add(bucket: String, name: String, width: Int = 0, height: Int = 0, bytes: ByteArray = ByteArray(64)): Uri {
        val file = File.createTempFile("media", name)
        val type = TYPES.getValue(name.substringAfterLast('.'))
        if (type.startsWith("image/")) ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), type.substringAfter('/'), file)
        else file.writeBytes(bytes)
        val row = Row(rows.size + 1L, bucket, name, type, width, height, file, if (type == "video/mp4") 75_000 else 0)
        rows += row
        val collection = when {
            type.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            type.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        return ContentUris.withAppendedId(collection, row.id)
    }

    /** The bytes stored under [uri]. */
    fun bytes(uri: Uri): ByteArray = rows.first { it.id == ContentUris.parseId(uri) }.file.readBytes()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(COLUMNS).apply {
            val id = uri.lastPathSegment?.toLongOrNull()
            // The app selects by id (the uri) or by display name (the one argument it passes).
            rows.filter { (id == null || it.id == id) && (args == null || it.name == args[0]) }.forEach {
                addRow(arrayOf(it.id, it.name, it.mimeType, 1_700_000_000L + it.id, it.bucket, it.height, it.width, 0,
                    it.duration, it.file.length()))
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows.first { it.id == ContentUris.parseId(uri) }
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Download"
        val row = Row(rows.size + 1L, folder.trimEnd('/').substringAfterLast('/'), name,
            values.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: TYPES[name.substringAfterLast('.')], 0, 0, File.createTempFile("media", name))
        rows += row
        return ContentUris.withAppendedId(uri, row.id)
    }

    override fun getType(uri: Uri): String? = rows.firstOrNull { it.id == uri.lastPathSegment?.toLongOrNull() }?.mimeType
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        if (rows.removeIf { it.id == ContentUris.parseId(uri) }) 1 else 0
}

private val COLUMNS = arrayOf(
    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
    MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.HEIGHT,
    MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.ORIENTATION, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE
)

private val TYPES = mapOf("jpg" to "image/jpeg", "png" to "image/png", "mp4" to "video/mp4", "pdf" to "application/pdf")

/**
 * The device's PDF renderer (Robolectric's host has none; its own path fails in native code): a
 * document of one page, sized as the file's first MediaBox says (US Letter without one), drawn
 * blank.
 */
@Implements(PdfRenderer::class)
class DevicePdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private var size = 612 to 792

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        Regex("""/MediaBox\s*\[\s*0\s+0\s+(\d+)\s+(\d+)""").find(text)?.let { size = it.groupValues[1].toInt() to it.groupValues[2].toInt() }
    }

    @Implementation
    fun getPageCount() = 1

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ReflectionHelpers.ClassParameter.from(PdfRenderer::class.java, renderer),
        ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    fun close() = Unit

    @Implements(PdfRenderer.Page::class)
    class Page {
        private lateinit var document: DevicePdfRenderer

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract(renderer)
        }

        @Implementation
        fun getWidth() = document.size.first

        @Implementation
        fun getHeight() = document.size.second

        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = Unit

        @Implementation
        fun close() = Unit
    }
}
