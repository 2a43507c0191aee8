package app.quanonex.church.group.detail

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

/**
 * Basic view holder for a show more row.
 */
class ShowMoreRowViewHolder(val containerView: View): BetterViewHolder(containerView) {

    // STATE

    /**
     * The text for this item.
     */
    var text: String? = null
        set(value) {
            // The initial null goes straight to the field, so this setter runs only on later
            // assignments, after showAllMembersTextView is found.
            field = value
            // A null value shows empty text rather than keeping the previous label.
            showAllMembersTextView.text = value
        }

    // VIEWS

    /**
     * The show all members text view.
     */
    private val showAllMembersTextView = containerView.findViewById<TextView>(R.id.showAllMembersTextView)

    // INITIALIZERS

    init {
        // Forward clicks on the container to the item view.
        containerView.findViewById<ConstraintLayout>(R.id.showMoreContainer).setOnClickListener { itemView.performClick() }
    }

}
