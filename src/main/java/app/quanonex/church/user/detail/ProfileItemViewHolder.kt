/*
 * Binds a ProfileItem to a profile row. The key, value and optional subtitle fill three text
 * views, and the inner container's vertical padding depends on whether there is a subtitle. Taps
 * and long presses on the inner container are passed on to the row's itemView.
 */
package app.quanonex.church.user.detail

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.setPaddingBottom
import app.quanonex.church.common.extension.android.setPaddingTop
import app.quanonex.church.common.extension.widget.recyclerview.dp
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

import com.google.android.material.textview.MaterialTextView

class ProfileItemViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    init {
        // A click on the inner container runs whatever click listener is set on itemView.
        containerView.findViewById<ConstraintLayout>(R.id.profileItemContainer).setOnClickListener {
            itemView.callOnClick()
        }
        containerView.findViewById<ConstraintLayout>(R.id.profileItemContainer).setOnLongClickListener {
            // Returns itemView's long-click result, so the press counts as handled only if
            // itemView handles it.
            itemView.performLongClick()
        }
    }

    fun updateWith(profileItem: ProfileItem) {
        val hasSubValue = profileItem.subValue != null
        // A subtitle gives dp(12) above and below; a null subValue gives dp(24).
        val padding = dp(if (hasSubValue) 12 else 24)
        containerView.findViewById<MaterialTextView>(R.id.keyTextView).text = profileItem.key
        containerView.findViewById<MaterialTextView>(R.id.valueTextView).text = profileItem.value
        containerView.findViewById<MaterialTextView>(R.id.subValueTextView).run {
            text = profileItem.subValue
            // GONE also frees the subtitle's layout space.
            visibility = if (hasSubValue) View.VISIBLE else View.GONE
        }
        containerView.findViewById<ConstraintLayout>(R.id.profileItemContainer).setPaddingTop(padding)
        containerView.findViewById<ConstraintLayout>(R.id.profileItemContainer).setPaddingBottom(padding)
    }
}
