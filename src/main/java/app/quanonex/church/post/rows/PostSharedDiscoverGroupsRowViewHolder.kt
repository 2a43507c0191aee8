/*
 * Row holder for the discover-groups card. It makes the view read-only once at construction and
 * forwards the action button callback to it.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.post.SharedDiscoverGroupsView

class PostSharedDiscoverGroupsRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

    init {
        containerView.findViewById<SharedDiscoverGroupsView>(R.id.rowPostSharedDiscoverGroupsView).isEditable = false
    }

    /**
     * This callback is the only thing the row binds.
     */
    var onDiscoverGroupsButtonClicked: (() -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<SharedDiscoverGroupsView>(R.id.rowPostSharedDiscoverGroupsView).onActionButtonClicked = value
        }
}
