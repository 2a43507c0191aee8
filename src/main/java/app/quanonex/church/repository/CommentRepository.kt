/*
 * Keeps an in-memory list of comments per post and tells registered observers whenever a post's
 * list changes. Create, update and delete call commentApi inside session.withAccessToken and then
 * rebuild the list from what getComments held, so a post not yet loaded through loadComments
 * starts from an empty list. Session events arrive through SessionRepository.Observer: token
 * changes go to commentApi, and sign-out, account deletion and session invalidation drop the whole
 * cache.
 */
package app.quanonex.church.repository

import app.quanonex.church.api.comment.CommentApi
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.model.Comment
import app.quanonex.church.model.Post
import app.quanonex.church.model.SignedInUser

class CommentRepository(
    private val commentApi: CommentApi,
    private val session: Session
): CommentRepositorySubject, SessionRepository.Observer {
    private var observers: Set<Observer> = emptySet()
    private var commentsByPostId: Map<String, List<Comment>> = emptyMap()

    /**
     * Create, delete, update and load all pass through here so observers hear of each change;
     * clearComments skips it and notifies nobody.
     */
    private fun updateCommentsAndNotifyObservers(postId: String, newComments: List<Comment>) {
        commentsByPostId += postId to newComments
        for (observer in observers) {
            observer.onCommentsUpdated(postId, newComments)
        }
    }

    suspend fun createComment(postId: String, message: String) = session.withAccessToken {
        val originalComments = getComments(postId)
        val comment = commentApi.createComment(postId, message)
        // The new comment goes first, ahead of the cached ones; with nothing cached the list holds
        // only it.
        updateCommentsAndNotifyObservers(postId, listOf(comment) + originalComments)
    }

    suspend fun deleteComment(post: Post, comment: Comment) = session.withAccessToken {
        val originalComments = getComments(post._id)
        // Drops the comment from the cache before the server call, and List minus removes only the
        // first equal element; on failure the old list is restored and observers are notified
        // again before the error is rethrown.
        updateCommentsAndNotifyObservers(post._id, originalComments - comment)

        try {
            commentApi.deleteComment(comment._id)
        }
        catch (e: Exception) {
            updateCommentsAndNotifyObservers(post._id, originalComments)
            throw e
        }
    }

    suspend fun updateComment(postId: String, comment: Comment, message: String) = session.withAccessToken {
        val original = getComments(postId)
        val updatedComment = commentApi.updateComment(comment._id, message)
        updateCommentsAndNotifyObservers(postId, original.replaceElement(comment, updatedComment))
    }

    private fun clearComments() {
        commentsByPostId = mapOf()
    }

    override fun addObserver(observer: Observer) {
        observers += observer
    }

    fun getComments(postId: String): List<Comment> {
        return commentsByPostId[postId] ?: emptyList()
    }

    suspend fun loadComments(postId: String): List<Comment> = session.withAccessToken {
        val comments = commentApi.getComments(postId)
        updateCommentsAndNotifyObservers(postId, comments)
        comments
    }

    override fun onAccessTokenUpdated(accessToken: String?) {
        commentApi.setAccessToken(accessToken)
    }

    override fun onAccountDeleted() {
        clearComments()
    }

    override fun onSessionInvalidated() {
        clearComments()
    }

    override fun onSignedIn(user: SignedInUser) {
        super.onSignedIn(user)
    }

    override fun onSignedOut() {
        clearComments()
    }

    override fun removeObserver(observer: Observer) {
        observers -= observer
    }

    interface Observer {
        fun onCommentsUpdated(postId: String, comments: List<Comment>) {}
    }
}

/**
 * Observer registration for CommentRepository, kept apart as its own interface.
 */
interface CommentRepositorySubject {
    fun addObserver(observer: CommentRepository.Observer)
    fun removeObserver(observer: CommentRepository.Observer)
}
