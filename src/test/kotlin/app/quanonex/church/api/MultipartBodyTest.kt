/*
 * Checks how PostApiImpl sends a post as a multipart body: form fields, image files and upload
 * progress, and that a null field is left out. Posts go to the backend's home group as an admin.
 * Results are read both from the returned post and from the backend's stored posts.
 */
package app.quanonex.church.api

import app.quanonex.church.AppTestRunner
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.post.PostApiImpl
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.net.URL
import java.net.URLEncoder

@RunWith(AppTestRunner::class)
class MultipartBodyTest {

    private fun post(message: String?) = Post(
        _id = "", type = PostType.USER, groupId = TestSetUp.backend.state.homeGroup.id, groupName = "",
        message = message, createdAt = "", updatedAt = ""
    )

    private fun postApi() = PostApiImpl(TestSetUp.backend.baseUrl).apply {
        setAccessToken(TestAccounts.signedIn(admin = true).accessToken)
    }

    /**
     * Read once per test instance from the test resources; imageFile writes these bytes to a fresh
     * temp file, and the first test compares the uploaded copy against them.
     */
    private val bytes = javaClass.getResourceAsStream("/image.png")!!.readBytes()

    private fun imageFile() = File.createTempFile("photo", ".png").apply { writeBytes(bytes) }

    @Test
    fun aPostIsSentAsFormFieldsAndFilesWithItsUploadProgress() = runBlocking {
        val imageFile = imageFile()
        val progress = mutableListOf<Int>()

        // The progress callback collects every reported percentage; only the last one is checked.
        val created = postApi().createPost(post("Sunday service"), listOf(imageFile), emptyList(), emptyList()) { progress += it }

        val stored = TestSetUp.backend.state.posts.getValue(created._id)
        assertEquals("Sunday service", stored.message)
        assertNull(stored.fundraiserId)
        assertEquals("Sunday service", created.message)
        assertEquals(1, created.images.size)
        assertEquals(100, progress.last())
        // The image key is URL-encoded before it becomes a path under the backend's base URL, so
        // the download fetches the stored file.
        val key = URLEncoder.encode(created.images.single().key, "utf-8")
        assertArrayEquals(bytes, URL("${TestSetUp.backend.baseUrl}/$key").readBytes())
    }

    @Test
    fun aMissingOptionalValueSendsNoPart() = runBlocking {
        // No progress callback is passed here, so null must be accepted for it.
        val created = postApi().createPost(post(null), listOf(imageFile()), emptyList(), emptyList(), null)

        assertNull(TestSetUp.backend.state.posts.getValue(created._id).message)
        assertNull(created.message)
    }
}
