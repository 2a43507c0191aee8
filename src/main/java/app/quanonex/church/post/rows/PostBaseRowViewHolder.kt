/*
 * Binds one post row made of a creator header, a concept area, an action bar and message text
 * inside a single container view. The click-handler properties store each handler and pass it on
 * to the child view that owns the matching button. updateWith binds the whole row at once. The
 * narrower update methods each refresh one part. A tap on the message text becomes a press on the
 * row button, which in turn clicks the item view, so both paths reach the same item click handler.
 */
package app.quanonex.church.post.rows

import android.view.View
import app.quanonex.church.R
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.ui.BetterTextView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Church
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostType
import app.quanonex.church.model.message
import app.quanonex.church.post.PostActionsView
import app.quanonex.church.post.PostConceptView
import app.quanonex.church.post.PostCreatorView
import com.bumptech.glide.load.model.GlideUrl

abstract class PostBaseRowViewHolder(open val containerView: View) : BetterViewHolder(containerView) {

	/**
	 * These getters call findViewById on every access, so child views are looked up afresh each
	 * time rather than cached.
	 */
	private val rowPostActionsView: PostActionsView get() = containerView.findViewById(R.id.rowPostActionsView)

	private val rowPostButton: View get() = containerView.findViewById(R.id.rowPostButton)

	private val rowPostConceptView: PostConceptView get() = containerView.findViewById(R.id.rowPostConceptView)

	private val rowPostCreatorView: PostCreatorView get() = containerView.findViewById(R.id.rowPostCreatorView)

	private val rowPostMessageTextView: BetterTextView get() = containerView.findViewById(R.id.rowPostMessageTextView)

	/**
	 * Each handler setter stores the value and pushes it into the child view hosting that button;
	 * assigning null clears the child's handler as well.
	 */
	var onCommentsButtonClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostActionsView.onCommentsButtonClicked = field
		}

	var onCreateCommentButtonClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostActionsView.onCreateCommentButtonClicked = value
		}

	var onCreatorInfoClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostCreatorView.onCreatorInfoClicked = value
		}

	var onDeletePostButtonClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostConceptView.onDeletePostButtonClicked = value
		}

	var onEditPostButtonClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostConceptView.onEditPostButtonClicked = value
		}

	var onNavigateToGroupClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostCreatorView.onNavigateToGroupClicked = value
		}

	var onShareButtonClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostActionsView.onShareButtonClicked = value
		}

	var onTryAgainButtonClicked: ((Post) -> Unit)? = null
		set(value) {
			field = value
			rowPostConceptView.onTryAgainButtonClicked = value
		}

	/**
	 * The message is rebuilt on every bind from post.message for the given church and is capped at
	 * six lines. Links are shown but are clickable only if the text view itself is clickable. Null
	 * or blank text hides the view entirely.
	 */
	private fun setMessage(church: Church, post: Post) {
		val text = post.message(context, church)
		rowPostMessageTextView.maxLines = 6
		rowPostMessageTextView.isLinkifyEnabled = true
		rowPostMessageTextView.canClickLinks = rowPostMessageTextView.isClickable
		rowPostMessageTextView.visibility = if (text.isNotNullOrBlank()) View.VISIBLE else View.GONE
		// The second argument is true only for PostType.FEED posts.
		rowPostMessageTextView.setText(text, post.type == PostType.FEED)
		// A tap counts as a row press only when no text is selected, so that selecting text does
		// not also trigger the row click.
		rowPostMessageTextView.setOnClickListener {
			if (!rowPostMessageTextView.hasSelection()) {
				pressRowButton()
			}
		}
	}

	/**
	 * Simulates a tap on the row button at the last touch-down point inside the message text. The
	 * y coordinate is shifted by the creator view's bottom edge. For example, a touch at y=40 with
	 * a creator view ending at 120 places the ripple hotspot at y=160. The button is marked
	 * pressed so the ripple shows, and callOnClick then runs its listener.
	 */
	fun pressRowButton() {
		val touchPosition = rowPostMessageTextView.lastTouchDownPosition
		rowPostButton.background.setHotspot(touchPosition.x, touchPosition.y + rowPostCreatorView.bottom)
		rowPostButton.isPressed = true
		rowPostButton.callOnClick()
	}

	fun updateConceptView(post: Post) {
		rowPostConceptView.updateWith(post)
	}

	fun updateMarkedAsRead(markedAsRead: Boolean) {
		rowPostCreatorView.updateMarkedAsRead(markedAsRead)
	}

	fun updateMessage(church: Church, post: Post) {
		setMessage(church, post)
	}

	fun updateNumberOfComments(post: Post) {
		rowPostActionsView.updateWith(post)
	}

	fun updatePostCreator(post: Post, fileUrl: (String) -> GlideUrl?) {
		rowPostCreatorView.updateCreator(post, false, fileUrl)
	}

	fun updatePostedAt(post: Post) {
		rowPostCreatorView.updatePostedAt(post)
	}

	/**
	 * Performs a full bind. The row button's click is routed to itemView's click, so any handler
	 * set on the item view runs. After that, the creator, actions, concept and message parts are
	 * each refreshed.
	 */
	fun updateWith(church: Church, post: Post, fileUrl: (String) -> GlideUrl?, markedAsRead: Boolean, highlighted: Boolean) {
		rowPostButton.setOnClickListener {
			itemView.callOnClick()
		}
		rowPostCreatorView.updateWith(post, markedAsRead, highlighted, true, false, fileUrl)
		rowPostActionsView.updateWith(post)
		rowPostConceptView.updateWith(post)
		setMessage(church, post)
	}
}
