/*
 * Binds one `GivingInfoItem` to a row layout by looking up its title and description text views.
 * The description is always given the grey colour first. When the item names a fragment to
 * highlight, that fragment is then recoloured with the primary colour.
 */
package app.quanonex.church.main.giving.information

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.setTextColor
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

import com.google.android.material.textview.MaterialTextView

class GivingInformationRowViewHolder(val containerView: View): BetterViewHolder(containerView) {

    fun updateWith(givingInfoItem: GivingInfoItem) {
        containerView.apply {
            findViewById<MaterialTextView>(R.id.givingInformationRowTitleTextView).text = givingInfoItem.title
            // The base colour is set on every bind because holders are reused for other items, and
            // an item without a highlight should start from plain grey.
            findViewById<MaterialTextView>(R.id.givingInformationRowDescriptionView).setTextColor(color(R.color.grey_1))
            findViewById<MaterialTextView>(R.id.givingInformationRowDescriptionView).text = givingInfoItem.description

            // This runs only when a fragment is given, and after the text is set, so the highlight
            // applies to the current description. The fragment is passed as a one-element array.
            givingInfoItem.partOfDescriptionToHighlight?.let {
                findViewById<MaterialTextView>(R.id.givingInformationRowDescriptionView).setTextColor(
                    texts = arrayOf(it),
                    textColor = color(R.color.colorPrimary)
                )
            }
        }
    }

}
