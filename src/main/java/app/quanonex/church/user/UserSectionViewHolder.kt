/*
 * Shows a list section header; each assignment to title is stored and written straight into the
 * row's sectionTitle text view.
 */
package app.quanonex.church.user

import android.view.View
import android.widget.TextView

import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

class UserSectionViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    var title: String? = null
        set(value) {
            field = value
            containerView.findViewById<TextView>(R.id.sectionTitle).text = value
        }
}
