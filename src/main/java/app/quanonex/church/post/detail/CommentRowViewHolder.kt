/*
 * Binds one comment to a list row: creator thumbnail, name, creation time, edited marker and a
 * message capped at eight lines. Click listeners are wired once in init and forward to nullable
 * callbacks that owners assign. A tap on the message container flips between the cap and unlimited
 * lines. updateWith stores the bound comment, which serves both as a guard against rebinding the
 * same value and as the text source for the toggle. prepareForReuse clears the thumbnail before
 * the holder is reused.
 */
package app.quanonex.church.post.detail

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.datetime.toCreatedAtString
import app.quanonex.church.common.extension.datetime.toDateTime
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.media.ThumbnailView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Comment
import app.quanonex.church.model.creatorName
import app.quanonex.church.model.isEdited

import com.google.android.material.textview.MaterialTextView

import com.bumptech.glide.load.model.GlideUrl

@SuppressLint("ClickableViewAccessibility")
class CommentRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    /**
     * Holds the last comment passed to updateWith and stays null until the first bind.
     */
    private var comment: Comment? = null

    /**
     * These callbacks are invoked from the listeners in init, so while they are null a tap or long
     * press does nothing.
     */
    var onCreatorInfoClicked: (() -> Unit)? = null
    var onMessageLongClicked: (() -> Unit)? = null

    init {
        containerView
            .findViewById<ThumbnailView>(R.id.commentCreatorThumbnailView)
            .setOnClickListener {
                onCreatorInfoClicked?.invoke()
            }

        containerView
            .findViewById<ConstraintLayout>(R.id.commentMessageContainer)
            .setOnLongClickListener {
                onMessageLongClicked?.invoke()
                // Returning true consumes the long press, so the container's click listener does
                // not also toggle the line limit on release.
                true
            }

        containerView
            .findViewById<ConstraintLayout>(R.id.commentMessageContainer)
            .setOnClickListener {
                toggleCommentMessageMaxLines()
            }

        containerView
            .findViewById<BetterTextView>(R.id.commentMessageTextView)
            .apply {
                // These settings do not depend on the comment, so they are applied once per holder
                // rather than on every bind.
                isLinkifyEnabled = true
                ellipsis = getString(R.string.read_more)
                ellipsisColor = color(R.color.grey_1)
            }
    }

    /* Private methods */

    private fun setMessage(comment: Comment) {
        containerView
            .findViewById<BetterTextView>(R.id.commentMessageTextView)
            .apply {
                // The limit is reset on each bind, so a recycled row that was expanded starts
                // collapsed again.
                maxLines = MAX_LINES
                text = comment.message
            }
    }

    private fun toggleCommentMessageMaxLines() {
        containerView
            .findViewById<BetterTextView>(R.id.commentMessageTextView)
            .apply {
                // Int.MAX_VALUE marks the expanded state: 8 becomes Int.MAX_VALUE, and
                // Int.MAX_VALUE returns to 8.
                maxLines = if (maxLines == Int.MAX_VALUE) MAX_LINES else Int.MAX_VALUE
                text = comment?.message
            }
    }

    override fun prepareForReuse() {
        super.prepareForReuse()
        // The thumbnail is cleared so that a reused row does not keep showing the previous
        // creator's image.
        containerView
            .findViewById<ThumbnailView>(R.id.commentCreatorThumbnailView)
            .prepareForReuse()
    }

    fun updateWith(
        comment: Comment,
        fileUrl: (path: String) -> GlideUrl?,
        isCreatedByCurrentUser: Boolean
    ) {
        // Binding a comment equal to the stored one (by ==) returns early and keeps any expanded
        // message as it is. A call that differs only in fileUrl or isCreatedByCurrentUser also
        // returns here.
        if (this.comment == comment) return
        this.comment = comment

        // The comment's background is chosen by authorship: grey_2 for the current user's comments
        // and grey_3 for others.
        containerView
            .findViewById<ConstraintLayout>(R.id.commentMessageContainer)
            .setBackgroundResource(
                if (isCreatedByCurrentUser) {
                    R.drawable.shape_comment_grey_2_with_ripple
                } else {
                    R.drawable.shape_comment_grey_3_with_ripple
                }
            )

        containerView
            .findViewById<ThumbnailView>(R.id.commentCreatorThumbnailView)
            .updateWith(comment.creator, fileUrl)

        containerView
            .findViewById<TextView>(R.id.commentCreatorNameTextView)
            .text = comment.creatorName(context)

        containerView
            .findViewById<TextView>(R.id.commentCreatedAtTextView)
            .text = comment.createdAt.toDateTime()?.toCreatedAtString(context)

        containerView
            .findViewById<MaterialTextView>(R.id.commentRowIsEditedTextView)
            .isVisible = comment.isEdited

        // The message is set last, which also resets the line cap.
        setMessage(comment)
    }

    companion object {

        /**
         * Sets the number of lines a collapsed message shows before the read-more ellipsis.
         */
        private const val MAX_LINES = 8

    }

}
