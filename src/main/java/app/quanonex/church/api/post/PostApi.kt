/*
 * Declares suspend calls for posts. Create and update take the post with lists of local image,
 * video and PDF files and an optional callback that receives an Int progress value. Reads fetch by
 * id or list by limit and a from value, optionally for one group.
 */
package app.quanonex.church.api.post

import androidx.annotation.Keep
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.model.Post
import java.io.File

@Keep
interface PostApi {
    suspend fun createPost(
        post: Post,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: ((Int) -> Unit)?
    ): Post
    suspend fun deletePost(post: Post)
    suspend fun getPost(postId: String): Post
    suspend fun getPosts(groupId: String?, limit: Int, from: String): List<Post>
    fun setAccessToken(accessToken: String?)
    suspend fun updatePost(
        post: Post,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: ((Int) -> Unit)?
    ): Post
}
