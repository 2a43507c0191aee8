/*
 * Manages church groups through an HTTP backend: each suspend method builds its arguments, calls
 * the matching method on a Retrofit proxy of the nested Api interface, and runs that call inside
 * withExceptionHandler from BackendClient. Api maps every operation to an HTTP verb and a
 * versioned path, filling the braced placeholders from ids and turning optional filters into query
 * parameters. Authorization state lives in one AuthorizationInterceptor that is shared with the
 * superclass, and setAccessToken changes the token on it. Image upload is the only operation that
 * prepares multipart parts before making its request.
 */
package app.quanonex.church.api.group

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.File

/**
 * The interceptor is kept as a property and is also passed to BackendClient, so the object that
 * setAccessToken changes is the same object the superclass received. Each instance gets a new one
 * by default.
 */
@Keep
class GroupsApiImpl(baseUrl: String, private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()) : BackendClient(baseUrl, authorizationInterceptor), GroupsApi {

    override suspend fun deleteGroup(groupId: String) = withExceptionHandler { api.deleteGroup(groupId) }
    override suspend fun deleteGroupMember(groupId: String, userId: String) = withExceptionHandler { api.deleteGroupMember(groupId, userId) }
    override suspend fun createGroup(body: CreateGroupBody): Group = withExceptionHandler { api.createGroup(body) }
    override suspend fun leaveGroup(groupId: String) = withExceptionHandler { api.leaveGroup(groupId) }
    override suspend fun makeGroupAdmin(groupId: String, userId: String) = withExceptionHandler { api.makeGroupAdmin(groupId, userId) }
    /**
     * The id list is wrapped in a GroupMembersBody rather than sent as a bare list, the same
     * wrapper that denyAccess and grantAccess use.
     */
    override suspend fun addGroupMembers(groupId: String, userIds: List<String>) = withExceptionHandler { api.addGroupMembers(groupId, GroupMembersBody(userIds)) }
    override suspend fun denyAccess(groupId: String, userIds: List<String>): Group = withExceptionHandler { api.denyAccess(groupId, GroupMembersBody(userIds)) }
    override suspend fun getGroup(groupId: String): Group = withExceptionHandler { api.getGroup(groupId) }
    /**
     * Retrofit drops a null query parameter. So isApproved = null for group "g1" requests
     * v2/groups/g1/members with no filter, while true adds ?isApproved=true.
     */
    override suspend fun getGroupMembers(groupId: String, isApproved: Boolean?): List<GroupMember> = withExceptionHandler {
        api.getGroupMembers(
            groupId, isApproved
        )
    }
    /**
     * Both filters are optional. Passing null for both fetches v1/groups with no query string.
     */
    override suspend fun getGroups(userId: String?, isMember: Boolean?): List<Group> = withExceptionHandler { api.getGroups(userId, isMember) }
    override suspend fun grantAccess(groupId: String, userIds: List<String>): Group = withExceptionHandler { api.grantAccess(groupId, GroupMembersBody(userIds)) }
    override suspend fun requestAccess(groupId: String): Group = withExceptionHandler { api.requestAccess(groupId) }
    /**
     * Unlike the other overrides, this is neither suspending nor wrapped in withExceptionHandler.
     * It only stores the value, including null, on the shared interceptor.
     */
    override fun setAccessToken(accessToken: String?) {
        this.authorizationInterceptor.accessToken = accessToken
    }
    override suspend fun updateGroup(groupId: String, body: UpdateGroupBody): Group = withExceptionHandler { api.updateGroup(groupId, body) }
    override suspend fun updateImage(groupId: String, localImage: LocalImage, fullSizeImage: File, thumbnailImage: File): Image = withExceptionHandler {

        // Both request bodies take localImage alongside their own file. The two parts differ only
        // in field name and file, and both reuse localImage.name.
        val fullSizeRequestBody = createRequestBody(localImage, fullSizeImage)
        val fullSizeImagePart = createPartBody("fullSizeImage", localImage.name, fullSizeRequestBody)
        val thumbNailRequestBody = createRequestBody(localImage, thumbnailImage)
        val thumbNailImagePart = createPartBody("thumbnailImage", localImage.name, thumbNailRequestBody)

        api.updateImage(groupId, fullSizeImagePart, thumbNailImagePart)

    }
    override suspend fun withdrawAccessRequest(groupId: String): Group = withExceptionHandler { api.withdrawAccessRequest(groupId) }

    /**
     * Declared after the methods but initialised during construction, once BackendClient has
     * supplied retrofit, so the proxy exists before any call can reach it.
     */
    private val api: Api = retrofit.create(Api::class.java)

    interface Api {

        @DELETE("v1/groups/{groupId}")
        suspend fun deleteGroup(@Path("groupId") groupId: String)

        @DELETE("v1/groups/{groupId}/members/{userId}")
        suspend fun deleteGroupMember(@Path("groupId") groupId: String, @Path("userId") userId: String)

        @POST("v1/groups")
        suspend fun createGroup(@Body createGroupBody: CreateGroupBody): Group

        @PATCH("v1/groups/{groupId}/leave")
        suspend fun leaveGroup(@Path("groupId") groupId: String)

        @PATCH("v1/groups/{groupId}/members/{userId}/admin")
        suspend fun makeGroupAdmin(@Path("groupId") groupId: String, @Path("userId") userId: String)

        @PATCH("v1/groups/{groupId}/members")
        suspend fun addGroupMembers(@Path("groupId") groupId: String, @Body groupMembersBody: GroupMembersBody): List<GroupMember>

        @PATCH("v1/groups/{groupId}/denyaccess")
        suspend fun denyAccess(@Path("groupId") groupId: String, @Body groupMembersBody: GroupMembersBody): Group

        @GET("v1/groups/{groupId}")
        suspend fun getGroup(@Path("groupId") groupId: String): Group

        // This is the only v2 path here. Every other endpoint uses v1.
        @GET("v2/groups/{groupId}/members")
        suspend fun getGroupMembers(@Path("groupId") groupId: String, @Query("isApproved") isApproved: Boolean?): List<GroupMember>

        @GET("v1/groups")
        suspend fun getGroups(@Query("userId") userId: String?, @Query("isMember") isMember: Boolean?): List<Group>

        @PATCH("v1/groups/{groupId}/grantaccess")
        suspend fun grantAccess(@Path("groupId") groupId: String, @Body groupMembersBody: GroupMembersBody): Group

        @POST("v1/groups/{groupId}/requestaccess")
        suspend fun requestAccess(@Path("groupId") groupId: String): Group

        @PATCH("v1/groups/{groupId}")
        suspend fun updateGroup(@Path("groupId") groupId: String, @Body updateGroupBody: UpdateGroupBody): Group

        // @Multipart is required for the @Part parameters, and the request is sent as multipart
        // form data.
        @Multipart
        @PATCH("v1/groups/{groupId}/image")
        suspend fun updateImage(@Path("groupId") groupId: String, @Part fullSizeImage: MultipartBody.Part, @Part thumbnailImage: MultipartBody.Part): Image

        // Withdrawing a request uses POST, like requestAccess, whereas grantAccess and denyAccess
        // use PATCH.
        @POST("v1/groups/{groupId}/withdrawaccessrequest")
        suspend fun withdrawAccessRequest(@Path("groupId") groupId: String): Group
    }
}
