/*
 * Carries out the comment contract over HTTP through a Retrofit interface built on the client that
 * BackendClient sets up. Each public call wraps one Retrofit call in withExceptionHandler, and the
 * create and edit calls first wrap their arguments in request body objects. The authorization
 * interceptor is a single shared instance: the same object goes to BackendClient and stays in a
 * field here, so a token set through setAccessToken reaches the client built from it without
 * rebuilding anything.
 */
package app.quanonex.church.api.comment

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.model.Comment
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

@Keep
class CommentApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor), CommentApi {

    companion object {
        private const val ENDPOINT = "v1/comments"
    }

    /**
     * Built once at construction from the inherited retrofit instance; every public method reuses
     * it.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * The return type is inferred from withExceptionHandler, so its signature decides what callers
     * actually receive.
     */
    override suspend fun deleteComment(commentId: String) =
        withExceptionHandler {
            api.deleteComment(commentId)
        }

    override suspend fun createComment(postId: String, message: String) =
        withExceptionHandler {
            api.createComment(CreateCommentBody(postId, message))
        }

    override suspend fun getComments(postId: String) =
        withExceptionHandler {
            api.getComments(postId)
        }

    override fun setAccessToken(accessToken: String?) {
        // Changes the shared interceptor in place, so it affects every later request, including
        // calls already waiting to run.
        authorizationInterceptor.accessToken = accessToken
    }

    override suspend fun updateComment(commentId: String, message: String) =
        withExceptionHandler {
            api.updateComment(commentId, UpdateCommentBody(message))
        }

    /**
     * The paths are relative to baseUrl. For example, getComments("7") sends GET
     * v1/comments?postId=7, and updateComment("42", body) sends PATCH v1/comments/42.
     */
    interface Api {
        @GET(ENDPOINT)
        suspend fun getComments(@Query("postId") postId: String): List<Comment>

        @POST(ENDPOINT)
        suspend fun createComment(@Body createCommentBody: CreateCommentBody): Comment

        /**
         * Declares no return type, so only the status of the response matters and no comment comes
         * back.
         */
        @DELETE("$ENDPOINT/{commentId}")
        suspend fun deleteComment(
            @Path("commentId") commentId: String
        )

        @PATCH("$ENDPOINT/{commentId}")
        suspend fun updateComment(
            @Path("commentId") commentId: String,
            @Body updateCommentBody: UpdateCommentBody
        ): Comment
    }
}
