/*
 * A FrameLayout that inflates the post actions layout and binds a Post on each updateWith call.
 * That call sets the comment-count label and wires the create-comment, comments and share buttons.
 * It replaces the previous listeners, so clicks always pass the most recently bound post. Each
 * listener reads its nullable callback at click time, so callbacks may be assigned before or after
 * updateWith. While a callback is null, its click does nothing.
 */
package app.quanonex.church.post

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.model.Post

import android.view.View
import android.widget.TextView

class PostActionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // Inflate first; the view lookups below need the layout attached.
        addSubview(R.layout.post_actions_view)
    }

    var onShareButtonClicked: ((Post) -> Unit)? = null
    fun updateWith(post: Post) {
        val numberOfComments = post.numberOfComments

        findViewById<View>(R.id.postActionsCreateCommentButton).setOnClickListener {
            onCreateCommentButtonClicked?.invoke(post)
        }

        findViewById<View>(R.id.postActionsCommentsButton).setOnClickListener {
            onCommentsButtonClicked?.invoke(post)
        }

        // Only exactly 1 uses the singular string. Zero and every other count go through the
        // formatted string; for example, 3 gives multiple_comments filled with 3.
        findViewById<TextView>(R.id.postActionsCommentsTextView).text = if (numberOfComments == 1) {
            getString(R.string.one_comment)
        } else {
            getString(
                R.string.multiple_comments,
                numberOfComments
            )
        }

        findViewById<View>(R.id.postActionsShareButton).setOnClickListener {
            onShareButtonClicked?.invoke(post)
        }
    }

    var onCreateCommentButtonClicked: ((Post) -> Unit)? = null
    var onCommentsButtonClicked: ((Post) -> Unit)? = null
}
