/*
 * Shows each item as a row with an icon and a name, and inflates the row layout only when no
 * recycled view is passed in.
 */
package app.quanonex.church.common.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import app.quanonex.church.R

class SimpleListAdapter(
    context: Context,
    items: List<SimpleListItem>,
) : ArrayAdapter<SimpleListItem>(context, -1, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Assumes the position is within the list; a null item throws here.
        val item = getItem(position)!!

        val layoutInflater = LayoutInflater.from(context)
        // A recycled convertView is reused as it is, so it must come from the same row layout.
        val view = convertView ?: layoutInflater.inflate(R.layout.view_simple_list_dialog_item, parent, false)

        val iconImageView = view.findViewById<ImageView>(R.id.iconImageView)
        val textView = view.findViewById<TextView>(R.id.textView)
        with(item) {
            iconImageView.setImageDrawable(icon)
            iconImageView.contentDescription = name
            textView.text = name
        }

        return view
    }

}
