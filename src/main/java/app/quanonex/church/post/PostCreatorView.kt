/*
 * Fills a post header with the creator's thumbnail and name, a group button, the posted-at time
 * and an unread badge. updateWith is the entry point: it applies creator, group, time and badge in
 * turn, then sizes the time label from its newly set text. The two callback fields are read only
 * when a click happens, so they may be assigned before or after updateWith. Each click passes the
 * Post given to the last update.
 */
package app.quanonex.church.post

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.layoutWidth
import app.quanonex.church.common.extension.datetime.toCreatedAtString
import app.quanonex.church.common.extension.datetime.toDateTime
import app.quanonex.church.common.ui.media.ThumbnailView
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostType
import app.quanonex.church.model.creatorName

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.textview.MaterialTextView

import com.bumptech.glide.load.model.GlideUrl

class PostCreatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    var onCreatorInfoClicked: ((Post) -> Unit)? = null
    var onNavigateToGroupClicked: ((Post) -> Unit)? = null


    init {
        addSubview(R.layout.post_creator_view)
    }

    /**
     * Measures the current posted-at text with a fresh default Paint, converts that width with dp
     * and sets it as the label's flex minimum width. For a concept post the text is empty, so the
     * minimum becomes dp(0).
     */
    private fun setFlexboxMinWidthForPostedAtTextView() {
        val postedAtTextView: MaterialTextView =
            findViewById(R.id.postCreatorPostedAtTextView)
        val postedAtTextWidth =
            Paint().measureText(postedAtTextView.text.toString()).toInt()

        val flexboxLayoutParams = postedAtTextView.layoutParams as? FlexboxLayout.LayoutParams
        flexboxLayoutParams?.minWidth = dp(postedAtTextWidth)

        postedAtTextView.layoutParams = flexboxLayoutParams
    }

    private fun updateSelectGroupButton(post: Post, showButton: Boolean, isNavigable: Boolean) {
        val groupButton: MaterialTextView =
            findViewById(R.id.postCreatorSelectGroupButtonNameTextView)

        // The "navigate to" wording is used only when the post type is neither USER nor FEED and
        // the group is navigable; for example, a USER post always shows the bare group name.
        groupButton.text =
            if (post.type !in listOf(PostType.USER, PostType.FEED) && isNavigable) {
                getString(R.string.navigate_to, post.groupName)
            } else {
                post.groupName
            }

        groupButton.isVisible = showButton

        // This listener is installed whatever isNavigable is, and the handler receives the post
        // bound in this call.
        groupButton.setOnClickListener {
            onNavigateToGroupClicked?.invoke(post)
        }

        // Link color when the group can be navigated to, grey otherwise.
        with(groupButton) {
            if (isNavigable) {
                setTextColor(this@PostCreatorView.colorStateList(R.color.selector_link))
            } else {
                setTextColor(this@PostCreatorView.color(R.color.grey_1))
            }
        }
    }

    fun updateCreator(post: Post, isCompact: Boolean, fileUrl: (String) -> GlideUrl?) {
        val containerView: ConstraintLayout =
            findViewById(R.id.postCreatorContainerView)
        // Compact mode shrinks the row from 72 to 64 and the thumbnail from 40 to 32, both
        // converted through dp.
        containerView.layoutHeight = dp(if (isCompact) 64 else 72)

        findViewById<ThumbnailView>(R.id.postCreatorThumbnailView).apply {
            layoutHeight = this@PostCreatorView.dp(if (isCompact) 32 else 40)
            // The width copies the height set on the line above, so the thumbnail stays square;
            // swapping these two lines would copy the old height.
            layoutWidth = layoutHeight
            updateWith(post, fileUrl)
            // The thumbnail and the name below both report the same creator click.
            setOnClickListener {
                onCreatorInfoClicked?.invoke(post)
            }
        }

        findViewById<MaterialTextView>(R.id.postCreatorTextView).apply {
            text = post.creatorName(this@PostCreatorView.context)
            setOnClickListener {
                onCreatorInfoClicked?.invoke(post)
            }
        }
    }

    fun updateMarkedAsRead(markedAsRead: Boolean) {
        val badge: View = findViewById(R.id.postCreatorUnreadBadgeView)
        badge.isVisible = !markedAsRead
    }

    fun updatePostedAt(post: Post) {
        findViewById<MaterialTextView>(R.id.postCreatorPostedAtTextView).apply {
            // Concept posts get no time. Otherwise, a createdAt that toDateTime cannot parse also
            // leaves the text null.
            text = if (post.isConcept) {
                null
            } else {
                post.createdAt.toDateTime()?.toCreatedAtString(this@PostCreatorView.context)
            }
            // INVISIBLE rather than GONE keeps the label's space, so the header does not shift
            // between concept and published posts.
            visibility = if (post.isConcept) INVISIBLE else VISIBLE
        }
    }

    fun updateWith(
        post: Post,
        markedAsRead: Boolean,
        showSelectGroupButton: Boolean,
        isNavigable: Boolean,
        isCompact: Boolean,
        fileUrl: (String) -> GlideUrl?
    ) {
        updateCreator(post, isCompact, fileUrl)
        updateSelectGroupButton(post, showSelectGroupButton, isNavigable)
        updatePostedAt(post)
        updateMarkedAsRead(markedAsRead)
        // This must run after updatePostedAt, since it measures the text that call has just set.
        setFlexboxMinWidthForPostedAtTextView()
    }
}
