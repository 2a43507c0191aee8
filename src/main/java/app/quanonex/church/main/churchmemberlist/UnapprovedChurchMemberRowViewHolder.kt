/*
 * Binds one row of an unapproved church member, showing the thumbnail, name and email address
 * through `updateWith`. `highlightName` optionally colours the parts of the name that match search
 * queries. `highlightName` must run after `updateWith`, because both write the name text and the
 * later call wins. Taps on the user container are passed on to the row's own click, so they reach
 * the list's row selection.
 */
package app.quanonex.church.main.churchmemberlist

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.QueryMatch
import app.quanonex.church.model.User
import app.quanonex.church.model.name

import com.bumptech.glide.load.model.GlideUrl

import app.quanonex.church.common.ui.media.ThumbnailView
import com.google.android.material.textview.MaterialTextView

class UnapprovedChurchMemberRowViewHolder(val containerView: View)
    : BetterViewHolder(containerView) {

    // Lifecycle

    init {
        // `callOnClick` fires the item view's own listener, so a tap on the inner container acts
        // as a tap on the row.
        containerView.findViewById<View>(R.id.userContainer).setOnClickListener { itemView.callOnClick() }
    }

    // Private functions

    private fun setHighlightSpan(
        string: SpannableString,
        match: String,
        query: String,
        fromEnd: Boolean = false,
    ) {
        // The match is found ignoring case, and last names are searched from the end. For "Ann
        // Annis" with match "ann" and query "an", the first-name span covers 0–2 and the last-name
        // span covers 4–6.
        val start = if (fromEnd) {
            string.lastIndexOf(match, ignoreCase = true)
        } else {
            string.indexOf(match, ignoreCase = true)
        }
        // The span length comes from the query, not the match, so only the typed prefix is
        // coloured.
        val end = start + query.length
        string.setSpan(
            ForegroundColorSpan(color(R.color.churchSpecificColor)),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    // Internal

    fun highlightName(
        user: User,
        firstNameQueries: List<QueryMatch>,
        lastNameQueries: List<QueryMatch>
    ) {
        val name = SpannableString(user.name)
        // All queries add spans to the same string, so several matches can be coloured at once.
        firstNameQueries.forEach {
            setHighlightSpan(name, it.match, it.query)
        }
        lastNameQueries.forEach {
            setHighlightSpan(name, it.match, it.query,
                fromEnd = true)
        }
        containerView.findViewById<MaterialTextView>(R.id.nameTextView).text = name
    }

    @SuppressLint("SetTextI18n")
    fun updateWith(
        churchMember: ChurchMember,
        fileUrl: (String) -> GlideUrl?,
    ) {
        containerView.findViewById<ThumbnailView>(R.id.userThumbnailView).updateWith(
            user = churchMember,
            fileUrl = fileUrl,
        )

        // Setting plain text here clears any highlight spans left on a recycled row.
        containerView.findViewById<MaterialTextView>(R.id.nameTextView).text = churchMember.name
        containerView.findViewById<MaterialTextView>(R.id.emailAddressTextView).text = churchMember.emailAddress
    }

}
