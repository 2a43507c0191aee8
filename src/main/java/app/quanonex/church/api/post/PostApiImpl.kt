/*
 * Sends post requests to the v4/posts endpoints through a Retrofit proxy built from
 * BackendClient's retrofit. Get, list and delete pass ids and query values straight through.
 * Create and update assemble a multipart form from the post's fields and local media files, wrap
 * it in ProgressRequestBody and send that. Every public call runs inside withExceptionHandler, and
 * the access token sits on the AuthorizationInterceptor that is shared with BackendClient.
 */
package app.quanonex.church.api.post

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.common.extension.okhttp3.addFormDataPartWithOptionalValue
import app.quanonex.church.model.Post
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import app.quanonex.church.api.ProgressRequestBody

@Keep
class PostApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor, readTimeoutInSeconds = 0L), PostApi {

    interface Api {

        @POST("v4/posts")
        suspend fun createPost(@Body body: RequestBody): Post

        @DELETE("v4/posts/{postId}")
        suspend fun deletePost(@Path("postId") postId: String)

        @GET("v4/posts/{postId}")
        suspend fun getPost(@Path("postId") postId: String): Post

        @GET("v4/posts")
        suspend fun getPosts(
            @Query("limit") limit: Int,
            @Query("from") from: String,
            @Query("groupId") groupId: String?
        ): List<Post>

        @PATCH("v4/posts/{postId}")
        suspend fun updatePost(@Path("postId") postId: String, @Body body: RequestBody): Post
    }

    private val api = retrofit.create(Api::class.java)

    override suspend fun deletePost(
        post: Post
    ) {
        withExceptionHandler {
            api.deletePost(post._id)
        }
    }

    override suspend fun createPost(
        post: Post,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: ((Int) -> Unit)?
    ): Post = withExceptionHandler {

        val builder = MultipartBody.Builder()
        // OkHttp's MultipartBody.Builder defaults to multipart/mixed, so FORM is set to send the
        // parts as multipart/form-data.
        builder.setType(MultipartBody.FORM)
        // Parts are written in the order they are added. groupId is sent only on create, and
        // contentType is sent as the enum constant's name.
        builder
            .addFormDataPart("groupId", post.groupId)
            .addFormDataPart("contentType", post.contentType.name)
            .addFormDataPartWithOptionalValue("fundraiserId", post.fundraiser?._id)
            .addFormDataPartWithOptionalValue("sharedPostId", post.sharedPostId)
            .addFormDataPartWithOptionalValue("sharedGroupId", post.sharedGroupId)
            .addFormDataPartWithOptionalValue("message", post.message)
            .addFormDataImageFiles(localImageFiles)
            .addFormDataVideoFiles(localVideoFiles)
            .addFormDataPdfFiles(localPdfFiles)
            .addFormDataLinkPreviews(post.linkPreviews)

        val requestBody = builder
            .build()

        // Wraps the body so upload progress is reported to the listener
        val progressRequestBody = ProgressRequestBody(requestBody, onUploadProgressUpdatedListener)
        api.createPost(progressRequestBody)
    }

    override suspend fun getPost(
        postId: String
    ) = withExceptionHandler {
        api.getPost(postId)
    }

    override suspend fun getPosts(
        groupId: String?,
        limit: Int,
        from: String
    ) = withExceptionHandler {
        // The interface takes groupId first, but the Retrofit method expects limit, from, groupId,
        // so the arguments are reordered here. For example, getPosts(null, 20, "x") requests
        // v4/posts?limit=20&from=x.
        api.getPosts(limit, from, groupId)
    }

    override fun setAccessToken(
        accessToken: String?
    ) {
        // The token stays on the shared interceptor for later requests until this is called again,
        // with null included.
        authorizationInterceptor.accessToken = accessToken
    }

    override suspend fun updatePost(
        post: Post,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: ((Int) -> Unit)?
    ): Post = withExceptionHandler {

        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        // Unlike create, no groupId is sent. The post's existing images, videos and PDFs are added
        // before the new local files, so the form carries both the kept media and the uploads.
        builder
            .addFormDataPart("contentType", post.contentType.name)
            .addFormDataPartWithOptionalValue("fundraiserId", post.fundraiser?._id)
            .addFormDataPartWithOptionalValue("sharedPostId", post.sharedPostId)
            .addFormDataPartWithOptionalValue("sharedGroupId", post.sharedGroupId)
            .addFormDataPartWithOptionalValue("message", post.message)
            .addFormDataImages(post.images)
            .addFormDataVideos(post.videos)
            .addFormDataPdfs(post.pdfs)
            .addFormDataLinkPreviews(post.linkPreviews)
            .addFormDataImageFiles(localImageFiles)
            .addFormDataVideoFiles(localVideoFiles)
            .addFormDataPdfFiles(localPdfFiles)

        val requestBody = builder
            .build()

        val progressRequestBody = ProgressRequestBody(requestBody, onUploadProgressUpdatedListener)
        // The post's _id picks the resource in the path, and the form body carries everything
        // else.
        api.updatePost(post._id, progressRequestBody)
    }
}
