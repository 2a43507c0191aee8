/*
 * Binds a shared group to a SharedGroupView, forwarding two separate tap callbacks to it and
 * resetting the view when the holder is recycled.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.post.SharedGroup
import app.quanonex.church.post.SharedGroupView

import com.bumptech.glide.load.model.GlideUrl

class PostSharedGroupRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

    override fun prepareForReuse() {
        super.prepareForReuse()
        containerView.findViewById<SharedGroupView>(R.id.rowPostSharedGroupView).prepareForReuse()
    }

    /**
     * Each setter stores the callback and also pushes it to the view, so setting it again replaces
     * the view's handler.
     */
    var onActionButtonClicked: ((SharedGroup) -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<SharedGroupView>(R.id.rowPostSharedGroupView).onActionButtonClicked = value
        }

    var onSharedGroupClicked: ((SharedGroup) -> Unit)? = null
        set(value) {
            field = value
            // Taps on the group go through onButtonClicked, apart from the action button
            // handler above.
            containerView.findViewById<SharedGroupView>(R.id.rowPostSharedGroupView).onButtonClicked = value
        }

    /**
     * A null group is passed on unchanged, and fileUrl goes through as given, nullable results
     * included.
     */
    fun updateWith(group: SharedGroup?, fileUrl: (String) -> GlideUrl?) {
        containerView.findViewById<SharedGroupView>(R.id.rowPostSharedGroupView).updateWith(group, fileUrl,false)
    }
}
