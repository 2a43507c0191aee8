package app.quanonex.church.group.detail

import android.view.View
import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import com.google.android.material.textview.MaterialTextView

/**
 * Basic view holder for group member section rows.
 */
class GroupMemberSectionRowViewHolder(val containerView: View): BetterViewHolder(containerView) {

    // STATE

    /**
     * The text.
     */
    var text: String? = null
        set(value) {
            // The initial null is written straight to the field without calling this setter, so
            // the label below is never touched before it is assigned.
            field = value
            groupMemberSectionTitle.text = value
        }

    // UI

    /**
     * The group member section title label.
     */
    private val groupMemberSectionTitle = containerView.findViewById<MaterialTextView>(R.id.groupMemberSectionTitle)

}
