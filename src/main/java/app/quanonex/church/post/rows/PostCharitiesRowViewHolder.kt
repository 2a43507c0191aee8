/*
 * A post row that also shows a charities view. That view is made read-only in init, and its give
 * button takes the handler set here.
 */
package app.quanonex.church.post.rows

import android.view.View
import app.quanonex.church.R
import app.quanonex.church.common.ui.GivingCharitiesView

class PostCharitiesRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView) {

	init {
		containerView.findViewById<GivingCharitiesView>(
				R.id.rowPostGivingCharitiesView
		).isEditable = false
	}

	/**
	 * Setting this handler looks up the charities view by id and assigns the handler to its give
	 * button.
	 */
	var onGiveToCharitiesButtonClicked: (() -> Unit)? = null
		set(value) {
			field = value
			containerView.findViewById<GivingCharitiesView>(
					R.id.rowPostGivingCharitiesView
			).onGiveButtonClicked = value
		}
}
