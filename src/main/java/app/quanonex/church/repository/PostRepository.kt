/*
 * Keeps an in-memory list of posts for each group id, fills it from PostApi, and updates it after
 * user actions and after events from the session, group, comment and notification repositories.
 * Each change replaces the immutable map and the affected lists, then calls onPostsUpdated on
 * every registered observer with the new list of each changed group. Loading runs on
 * Dispatchers.IO through launchWithSupervisorScope, and API calls go through
 * session.withAccessToken. Concept posts survive refreshes and are deleted without an API call.
 * The first key of the map is treated as the home group, which also receives newly created posts.
 */
package app.quanonex.church.repository

import android.net.Uri
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.api.post.PostApi
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.common.extension.datetime.getEndOfDay
import app.quanonex.church.common.extension.datetime.getIsoString
import app.quanonex.church.common.extension.datetime.now
import app.quanonex.church.common.extension.eventbus.postEvent
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.model.Comment
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostsInformation
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.getSharedPost
import app.quanonex.church.model.isExistingButEditingPost
import app.quanonex.church.model.isMyChurch
import app.quanonex.church.model.updateSharedGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import java.io.File

/**
 * State changes arrive from two sources: this class's own methods and the callbacks of the four
 * repository observer interfaces it implements. Delegating CoroutineScope to MainScope gives
 * launched work a scope.
 */
class PostRepository(
    val postApi: PostApi,
    private val session: Session
) : PostRepositorySubject, SessionRepository.Observer, GroupRepository.Observer,
    CommentRepository.Observer, NotificationRepository.Observer, CoroutineScope by MainScope() {

    /**
     * Replaced rather than mutated on add and remove, so a forEach already iterating the old set
     * is not affected by observers added or removed during notification.
     */
    private var observers = setOf<Observer>()
    /**
     * Per-group state keyed by group id, read through getPostsInformation, which returns an empty
     * PostsInformation for unknown keys. Key order matters: addOrUpdatePostAndNotifyObservers
     * takes the first key as the home group, and plus on an existing key keeps that key's
     * position.
     */
    private var postsInformationByGroupId = mapOf<String, PostsInformation>()

    // Actions

    suspend fun createOrEditPost(
        post: Post,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>
    ) {
        // The listener passes the original post as the concept. Each progress value therefore
        // replaces that post's entry with a copy holding the new uploadProgress. For a concept,
        // the copy is moved to the head of its group list.
        session.withAccessToken {
            // Change the upload progress
            val uploadProgressUpdatedListener = { uploadProgress: Int ->
                addOrUpdatePostAndNotifyObservers(post, post.copy(uploadProgress = uploadProgress))
            }
            // Send create/update post request
            val postResult = if (post.isExistingButEditingPost) {
                // A post that exists but is being edited is sent as an update, and every other
                // post is sent as a create; both calls get the same files and listener.
                postApi.updatePost(
                    post,
                    localImageFiles,
                    localVideoFiles,
                    localPdfFiles,
                    uploadProgressUpdatedListener
                )
            } else {
                postApi.createPost(
                    post,
                    localImageFiles,
                    localVideoFiles,
                    localPdfFiles,
                    uploadProgressUpdatedListener
                )
            }
            // Copy local URIs from the original post
            postResult.pdfs.forEach {
                // PDFs in the result are matched to the sent post's PDFs by key. A PDF with no
                // match gets a null uri, so only PDFs found by key keep their local uri.
                val localUri = post.pdfs.firstOrNull { x -> x.key == it.key }?.uri
                it.uri = localUri
            }
            // Notify observers
            addOrUpdatePostAndNotifyObservers(post, postResult)
        }
    }

    suspend fun deletePost(post: Post) {
        // A concept post is removed only from memory. Any other post is deleted through the API
        // before the local lists change.
        if (!post.isConcept) {
            session.withAccessToken {
                postApi.deletePost(post)
            }
        }
        // Notify observers
        getAllGroupIds(post._id).forEach { groupId ->
            val newPosts = getPostsInformation(groupId).posts.filter { it._id != post._id }
            // Removes by id from every group that holds the post id.
            updatePostsAndNotifyObservers(groupId, newPosts)
        }
    }

    /**
     * pdfUri maps each fetched RemotePdf to a local Uri or null. It is applied to every PDF before
     * the posts reach memory.
     */
    fun loadPostsIfNeeded(
        group: Group,
        homeGroup: Group,
        fromDateTime: String?,
        refresh: Boolean,
        pdfUri: (RemotePdf) -> Uri?
    ) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Load the PostsInformation from memory
            val postsInformation = getPostsInformation(group._id)
            // Computed from the group and the home group before any state changes, so it reflects
            // the lists as they were when the call started.
            val hasFetchedAllPosts = postsInformation.hasFetchedAllPosts(group, homeGroup)
            var posts = postsInformation.posts
            // Do we need to load posts? (It should not be loading already and it should not be up-to-date)
            if (postsInformation.isLoading || (!refresh && hasFetchedAllPosts)) {
                return@launchWithSupervisorScope
            }
            // Notify observers that loading began
            updatePostsAndNotifyObservers(group._id, posts, isLoading = true, isRefresh = refresh)
            // If loading fails, posts still holds the previous list, so the final update below
            // only clears the loading flag.
            try {
                // Load posts from backend
                posts = loadPosts(
                    group._id,
                    isMyChurch = group.isMyChurch(),
                    fromDateTime = fromDateTime,
                    refresh = refresh,
                    pdfUri = pdfUri
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // The error is reported through the event bus rather than rethrown, so the
                // launched coroutine always reaches the final update.
                postEvent(DonkeyError(e, ErrorMessageType.LOADING_POSTS_FAILED))
            }
            // Notify observers for last time
            updatePostsAndNotifyObservers(group._id, posts, isLoading = false, isRefresh = false)
        }
    }

    // Repository Observer

    override fun onGroupsUpdated(
        oldGroups: List<Group>,
        newGroups: List<Group>,
        action: GroupRepository.GroupAction
    ) {
        // Determine delta
        val oldGroupIds = oldGroups.map { it._id }
        val newGroupIds = newGroups.map { it._id }
        // Example: old ids [A, B, C] and new ids [A, C] with action DELETED give deletedGroupId B,
        // while leftGroupId and addedGroupId stay null. Only the first id of the difference is
        // used.
        val deletedGroupId = if (action == GroupRepository.GroupAction.DELETED) {
            (oldGroupIds - newGroupIds).firstOrNull()
        } else null
        val leftGroupId = if (action == GroupRepository.GroupAction.LEFT) {
            (oldGroupIds - newGroupIds).firstOrNull()
        } else null
        val addedGroupId = if (action == GroupRepository.GroupAction.ADDED) {
            (newGroupIds - oldGroupIds).firstOrNull()
        } else null

        // Update PostsInformation in memory
        var changedPosts = mapOf<String, List<Post>>()
        // Rebuilt from newGroups, so groups that no longer exist lose their entry and the map
        // takes the order of newGroups. Posts whose groupId is not among the new groups are
        // dropped from every list.
        postsInformationByGroupId = newGroups
            .associate { it._id to getPostsInformation(it._id) }
            .map { mapEntry ->
                val postsInformationWithUnavailableGroupFilteredOut = mapEntry.value.posts
                    .filter { it.groupId in newGroupIds }
                val updatedPosts = postsInformationWithUnavailableGroupFilteredOut
                    .map { post ->

                        // Define sharedGroupId
                        val sharedGroupIdResult = post.sharedGroupId
                            ?: run {
                                // A post without its own sharedGroupId falls back to the one on
                                // its shared post.
                                val sharedPost = post.getSharedPost()
                                sharedPost?.sharedGroupId
                            }
                        // A post that is not shared from any group is returned unchanged.
                        val originGroupId = sharedGroupIdResult ?: return@map post

                        // Define sharedGroup
                        val newGroup = newGroups.firstOrNull { it._id == originGroupId }

                        // Define groupMemberState
                        val groupMemberState = when {
                            // The action's delta overrides the group's stored state: a just-added
                            // origin group counts as APPROVED and a just-left one as NONE.
                            // Otherwise the state comes from the new group, or null if that group
                            // is gone.
                            originGroupId == addedGroupId -> GroupMemberState.APPROVED
                            originGroupId == leftGroupId -> GroupMemberState.NONE
                            else -> newGroup?.groupMemberState
                        }

                        // Define isRemoved
                        val isRemoved = originGroupId == deletedGroupId

                        // Update shared group info
                        Post.updateSharedGroup(
                            post,
                            isRemoved = isRemoved,
                            groupMemberState = groupMemberState,
                            newGroup = newGroup
                        )
                    }

                // Does this group have updated posts?
                if (updatedPosts != mapEntry.value.posts) {
                    // Only groups whose list differs from the previous one by List equality are
                    // collected, so observers hear only about real changes.
                    changedPosts = changedPosts.plus(mapEntry.key to updatedPosts)
                }

                // Return postsInformation
                mapEntry.key to mapEntry.value.copy(posts = updatedPosts)
            }.toMap()

        // Update observers
        changedPosts.forEach { changedPostsEntry ->
            observers.forEach {
                it.onPostsUpdated(changedPostsEntry.key, changedPostsEntry.value)
            }
        }
    }

    /**
     * Marks every post shared from groupId, in every group list, with the request's loading flag
     * and the given member state. Posts from other groups stay untouched.
     */
    override fun onIsRequestingOrWithdrawingAccessUpdated(
        groupId: String,
        isRequestingOrWithdrawingAccess: Boolean,
        groupMemberState: GroupMemberState?
    ) {
        // Update shared group info of the posts shared from this group
        var changedPosts = mapOf<String, List<Post>>()
        postsInformationByGroupId = postsInformationByGroupId.map { entry ->
            val updatedPosts = entry.value.posts.map { post ->
                val sharedGroupId = post.sharedGroupId ?: post.getSharedPost()?.sharedGroupId
                // Uses the same sharedGroupId fallback as onGroupsUpdated, so posts that carry the
                // id only on their shared post also match.
                if (sharedGroupId == groupId) {
                    Post.updateSharedGroup(
                        post,
                        isLoading = isRequestingOrWithdrawingAccess,
                        groupMemberState = groupMemberState
                    )
                } else {
                    post
                }
            }
            // Does this group have updated posts?
            if (updatedPosts != entry.value.posts) {
                changedPosts = changedPosts.plus(entry.key to updatedPosts)
            }
            // Return postsInformation
            entry.key to entry.value.copy(posts = updatedPosts)
        }.toMap()

        // Update observers
        changedPosts.forEach { changedPostsEntry ->
            observers.forEach {
                it.onPostsUpdated(changedPostsEntry.key, changedPostsEntry.value)
            }
        }
    }

    /**
     * clearPosts drops all cached lists without notifying observers.
     */
    override fun onSessionInvalidated() {
        clearPosts()
    }

    override fun onAccessTokenUpdated(accessToken: String?) {
        // Forwards the token to PostApi so later calls inside withAccessToken use it; null is
        // passed through unchanged.
        postApi.setAccessToken(accessToken)
    }

    override fun onSignedOut() {
        clearPosts()
    }

    override fun onAccountDeleted() {
        clearPosts()
    }

    override fun onAllPostsInGroupMarkedAsRead(group: Group) {
        // Runs on Dispatchers.IO, so the map replacement and the observer calls happen off the
        // main thread.
        launchWithSupervisorScope(Dispatchers.IO) {
            // Update posts: remove start indicator
            var changedPosts = mapOf<String, List<Post>>()
            postsInformationByGroupId = postsInformationByGroupId.map { entry ->
                var anyPostMarkedAsRead = false
                // Matches on the post's own groupId, so copies of a group's posts held in other
                // lists, such as the home group, are cleared too. Posts that are already cleared
                // are left alone and do not count as a change.
                val newPosts = entry.value.posts.map { post ->
                    // Is the post placed in the same group?
                    val samePost = post.groupId == group._id
                            && post.postPlacedInGroupNotificationId != null
                    // If not, return the same post
                    if (!samePost) {
                        return@map post
                    }
                    // If yes, set `postPlacedInGroupNotificationId` to null
                    anyPostMarkedAsRead = true
                    post.copy(postPlacedInGroupNotificationId = null)
                }
                // Does this group have an updated post?
                if (anyPostMarkedAsRead) {
                    changedPosts = changedPosts.plus(entry.key to newPosts)
                }
                // Return postsInformation
                entry.key to entry.value.copy(posts = newPosts)
            }.toMap()

            // Update observers with `changedPosts`
            changedPosts.forEach { changedPostsEntry ->
                observers.forEach {
                    it.onPostsUpdated(changedPostsEntry.key, changedPostsEntry.value)
                }
            }
        }
    }

    override fun onPostMarkedAsRead(post: Post) {
        // Built from the passed post, so every list holding this id receives the passed post's
        // contents, not its own stored version.
        val newPost = post.copy(postPlacedInGroupNotificationId = null)
        // Update posts: remove start indicator
        var changedPosts = mapOf<String, List<Post>>()
        postsInformationByGroupId = postsInformationByGroupId.map { entry ->
            var anyPostMarkedAsRead = false
            val newPosts = entry.value.posts.map { entryPost ->
                // Is this the right post?
                val samePost = entryPost._id == post._id
                // If not, return the same post
                if (!samePost) {
                    return@map entryPost
                }
                // If yes, set `postPlacedInGroupNotificationId` to null
                anyPostMarkedAsRead = true
                newPost
            }
            // Does this group have an updated post?
            if (anyPostMarkedAsRead) {
                changedPosts = changedPosts.plus(entry.key to newPosts)
            }
            // Return postsInformation
            entry.key to entry.value.copy(posts = newPosts)
        }.toMap()

        // Update observers with `changedPosts`
        changedPosts.forEach { changedPostsEntry ->
            observers.forEach {
                it.onPostsUpdated(changedPostsEntry.key, changedPostsEntry.value)
            }
        }
    }

    override fun onCommentsUpdated(postId: String, comments: List<Comment>) {
        // Replace element
        getAllGroupIds(postId).forEach { groupId ->
            val posts = getPostsInformation(groupId).posts
            val editingPost = posts.firstOrNull { it._id == postId } ?: return@forEach
            // Only the comment count is taken from the list. Example: three comments give
            // numberOfComments 3 in every group list that holds the post.
            val newPost = editingPost.copy(numberOfComments = comments.count())
            val newPosts = posts.replaceElement(editingPost, newPost)
            // Notify observers
            updatePostsAndNotifyObservers(groupId, newPosts)
        }
    }

    // Internal functions (Updating information)

    private fun updatePostsAndNotifyObservers(
        groupId: String,
        posts: List<Post>,
        isLoading: Boolean? = null,
        isRefresh: Boolean? = null
    ) {
        // Get posts information and decide if its loading and refresh state should change
        val postsInformation = getPostsInformation(groupId)
        // Recomputed from the given list on every update; concept posts do not count.
        val hasNonConceptPosts = posts.any { !it.isConcept }
        // A null isLoading or isRefresh keeps the stored value. Only loadPostsIfNeeded passes
        // explicit flags: true at the start and false at the end.
        val accumulatedPostsInformation = postsInformation.copy(
            isLoading = isLoading ?: postsInformation.isLoading,
            isRefresh = isRefresh ?: postsInformation.isRefresh,
            posts = posts,
            hasNonConceptPosts
        )
        // Store the local accumulated posts
        postsInformationByGroupId = postsInformationByGroupId.plus(groupId to accumulatedPostsInformation)
        // Notify subscriptions (observers)
        observers.forEach {
            // Observers receive only the new list; the loading flags must be read through
            // getPostsInformation.
            it.onPostsUpdated(groupId, posts)
        }
    }

    /**
     * A concept is removed by id and the new post is put at the head of the concept's group list.
     * For a non-concept, the post is replaced in place in every list that holds its id.
     */
    private fun addOrUpdatePostAndNotifyObservers(concept: Post, post: Post) {
        if (concept.isConcept) {
            val editedPostGroupId = concept.groupId
            val postsInformation = getPostsInformation(editedPostGroupId)
            val posts = postsInformation.posts
            // Filter concept from the posts
            val filteredPosts = posts.filter { it._id != concept._id }
            // Notify the group where that group is placed
            updatePostsAndNotifyObservers(editedPostGroupId, listOf(post) + filteredPosts)
            // Does that post have to be placed in the home group as well?
            val homeGroupId = postsInformationByGroupId.keys.first()
            // Only a result that is no longer a concept is copied into the home group. A group
            // that is itself the home group is not updated twice.
            if (!post.isConcept && homeGroupId != editedPostGroupId) {
                // Notify the home group (which is the 1st group) as well
                val homeGroupPosts = getPostsInformation(homeGroupId).posts
                val homeGroupFilteredPosts = homeGroupPosts.filter { it._id != concept._id }
                updatePostsAndNotifyObservers(homeGroupId, listOf(post) + homeGroupFilteredPosts)
            }
        } else {
            // Replace element
            getAllGroupIds(concept._id).forEach { groupId ->
                val posts = getPostsInformation(groupId).posts
                val index = posts.indexOfFirst { it._id == concept._id }
                // keepId is passed to replaceElement, so the entry at the found index is swapped
                // for the new post.
                val newPosts = posts.replaceElement(index, post, keepId = true)
                // Notify observers
                updatePostsAndNotifyObservers(groupId, newPosts)
            }
        }
    }

    private fun clearPosts() {
        // Observers are not notified; they find out from their next read or update.
        postsInformationByGroupId = mapOf()
    }

    // Internal functions (Helpers)

    private fun getAllGroupIds(postId: String): Set<String> {
        // A post can appear in several group lists, such as its own group and the home group, so
        // every matching key is returned.
        return postsInformationByGroupId
            .filterValues { it.containsPostId(postId) }.keys
    }

    // Internal functions (API)

    private suspend fun loadPosts(
        groupId: String,
        isMyChurch: Boolean,
        fromDateTime: String?,
        refresh: Boolean,
        pdfUri: (RemotePdf) -> Uri?
    ) = session.withAccessToken {

        // From parameter (start date/time from loading posts)
        val fromParameter = if (refresh || fromDateTime == null) {
            // A refresh, or a first page without a start time, loads from the end of the current
            // day. Later pages continue from the caller's fromDateTime.
            now.getEndOfDay().getIsoString()
        } else {
            fromDateTime
        }

        // Call API and append posts
        val groupPostsResult = if (isMyChurch) {
            // For the church's own group the request has no group filter, but the results are
            // still stored under this group's id. Each request fetches at most 10 posts.
            postApi.getPosts(
                groupId = null,
                limit = 10,
                from = fromParameter
            )
        } else {
            postApi.getPosts(
                groupId = groupId,
                limit = 10,
                from = fromParameter
            )
        }

        // PDF uris are filled in before the lists are merged, so cached posts keep the uris they
        // already had.
        groupPostsResult.flatMap { it.pdfs }.forEach {
            it.uri = pdfUri(it)
        }

        // A refresh keeps only the concept posts and puts them before the fresh page. Paging
        // appends the page and drops duplicates by id, keeping the first occurrence, so a cached
        // post wins over a fetched copy of it.
        if (refresh) {
            // Hold on to the concept posts
            getPostsInformation(groupId).getConceptPosts() + groupPostsResult
        } else {
            (getPostsInformation(groupId).posts + groupPostsResult).distinctBy { it._id }
        }

    }

    // Lifecycle

    override fun addObserver(observer: Observer) {
        // Cancel if already added
        if (observers.contains(observer)) {
            // Adding the same observer twice does nothing, so no replay happens twice.
            return
        }
        observers = observers.plus(observer)
        // Send initial values (posts that were added before the observer was added)
        val posts = postsInformationByGroupId.values.flatMap { it.posts }
        val conceptPosts = posts.filter { it.isConcept }
        val editedPosts = posts.filter { !it.isConcept && it.isEditing }
        // The replay re-adds each post and notifies all observers, not just the new one. Concept
        // posts that have started uploading are skipped by notifyConceptPostCreatedOrEdited.
        conceptPosts.forEach { notifyConceptPostCreatedOrEdited(it) }
        editedPosts.forEach { notifyPostEdited(it) }
    }

    override fun removeObserver(observer: Observer) {
        observers = observers.minus(observer)
    }

    // Values

    val hasConceptOrEditedPosts: Boolean
        get() {
            // True if any group's PostsInformation reports concept or editing posts.
            return postsInformationByGroupId.values.any { it.hasConceptOrEditingPosts }
        }

    fun getPostsInformation(groupId: String): PostsInformation {
        // Missing groups read as an empty PostsInformation and are not stored until the next
        // update.
        return postsInformationByGroupId[groupId] ?: PostsInformation()
    }

    fun getLocalPost(postId: String): Post? {
        return postsInformationByGroupId.values
            .flatMap { it.posts }
            .firstOrNull { it._id == postId }
    }

    fun isPostLocallyAvailable(postId: String): Boolean {
        return postsInformationByGroupId.values
            .flatMap { it.posts }
            .any { it._id == postId }
    }

    /**
     * The API result is returned even when no local list holds the post. In that case no observer
     * is notified.
     */
    suspend fun getPostById(postId: String): Post = session.withAccessToken {
        // Load post from API
        val loadedPost = postApi.getPost(postId)
        // Replace element
        getAllGroupIds(postId).forEach { groupId ->
            // Replace editing post
            val posts = getPostsInformation(groupId).posts
            // Groups without this post are skipped, so the loaded post is never added to a list it
            // was not in.
            val editingPost = posts.firstOrNull { it._id == postId } ?: return@forEach
            val newPosts = posts.replaceElement(editingPost, loadedPost)
            // Notify observers
            updatePostsAndNotifyObservers(groupId, newPosts)
        }
        loadedPost
    }

    // Observable

    interface Observer {
        /**
         * Empty defaults let observers override only the callbacks they need.
         */
        fun onPostsUpdated(groupId: String, posts: List<Post>) {}
        fun onConceptPostCreatedOrEdited(post: Post) {}
        fun onPostEdited(post: Post) {}
    }

    fun notifyConceptPostCreatedOrEdited(post: Post) {
        // Once uploading has started, createOrEditPost's progress listener keeps the post current,
        // so this call returns without changes or callbacks.
        if (post.hasStartedUploading) {
            return
        }
        // Using the post as both concept and result moves a concept to the head of its group list,
        // or replaces an existing post in place in every group list.
        addOrUpdatePostAndNotifyObservers(post, post)
        observers.forEach {
            it.onConceptPostCreatedOrEdited(post)
        }
    }

    fun notifyPostEdited(post: Post) {
        // Replace element
        addOrUpdatePostAndNotifyObservers(post, post)
        // Observers hear about the edit after the lists already hold the edited post.
        observers.forEach {
            it.onPostEdited(post)
        }
    }

    /**
     * Updates the stored lists like notifyPostEdited, but calls no onPostEdited callback.
     */
    fun notifyPostUpdated(post: Post) {
        // Replace element
        addOrUpdatePostAndNotifyObservers(post, post)
    }

}

/**
 * Observer registration for PostRepository. Adding an observer replays the concept and edited
 * posts held so far.
 */
interface PostRepositorySubject {
    fun addObserver(observer: PostRepository.Observer)
    fun removeObserver(observer: PostRepository.Observer)
}
