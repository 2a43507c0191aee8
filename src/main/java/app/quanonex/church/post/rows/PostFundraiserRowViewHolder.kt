/*
 * Binds a fundraiser post row to its embedded GivingFundraiserView. Construction makes that view
 * read-only, the give callback is forwarded to it, reuse resets it, and updateWith passes it the
 * fundraiser plus a URL lookup.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.GivingFundraiserView
import app.quanonex.church.model.PostFundraiser

import com.bumptech.glide.load.model.GlideUrl

class PostFundraiserRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

    init {
        containerView.findViewById<GivingFundraiserView>(R.id.rowPostGivingFundraiserView).isEditable = false
    }

    var onGiveToFundraiserButtonClicked: ((PostFundraiser) -> Unit)? = null
        set(value) {
            field = value
            containerView.findViewById<GivingFundraiserView>(R.id.rowPostGivingFundraiserView).onGiveButtonClicked = value
        }

    override fun prepareForReuse() {
        super.prepareForReuse()
        containerView.findViewById<GivingFundraiserView>(R.id.rowPostGivingFundraiserView).prepareForReuse()
    }

    /**
     * fileUrl must yield a URL for every key the view asks for, because a null result throws
     * NullPointerException at the !! here.
     */
    fun updateWith(fundraiser: PostFundraiser, fileUrl: (String) -> GlideUrl?) {
        containerView.findViewById<GivingFundraiserView>(R.id.rowPostGivingFundraiserView).updateWith(fundraiser) { key -> fileUrl(key)!! }
    }
}
