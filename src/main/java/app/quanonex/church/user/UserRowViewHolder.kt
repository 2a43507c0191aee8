/*
 * Binds one row of a user list, showing either a group member, with admin label and grant or deny
 * buttons, or a plain user, with an optional checkbox. Both bind paths fill the thumbnail, name
 * and functions text. Each path then turns on only its own accessory views and never hides the
 * other path's views. That makes prepareForReuse, which hides all accessories, a required step
 * between binds. The highlight methods overwrite the name or functions text with colored spans, so
 * they must run after the matching updateWith call or it would replace them.
 */
package app.quanonex.church.user

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.drawable
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.media.ThumbnailView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.QueryMatch
import app.quanonex.church.model.User
import app.quanonex.church.model.isUnapproved
import app.quanonex.church.model.name
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.button.MaterialButton

/**
 * The holder's container view passed in here is also its itemView; the inner userContainer is the
 * part that actually receives touches.
 */
class UserRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    // region Callbacks

    var onDenyAccessButtonClicked: ((GroupMember) -> Unit)? = null
    /**
     * The callbacks are optional, and a tap on a grant or deny button does nothing while its
     * callback is null.
     */
    var onGrantAccessButtonClicked: ((GroupMember) -> Unit)? = null

    // endregion

    // region Computed Properties

    var isEnabled: Boolean
        get() = itemView.isEnabled
        set(value) {
            itemView.isEnabled = value
            // userContainer is toggled too, because it holds the click listeners and would
            // otherwise stay clickable while the row is disabled.
            containerView.findViewById<View>(R.id.userContainer).isEnabled = value
        }

    // endregion

    // region Initialise

    init {
        containerView.findViewById<View>(R.id.userContainer).setOnClickListener { itemView.callOnClick() }
        // The long press is passed on only when the base holder reports a listener; otherwise
        // false is returned, so the press is not consumed.
        containerView.findViewById<View>(R.id.userContainer).setOnLongClickListener { if (hasOnLongClickListener) itemView.performLongClick() else false }
    }

    // endregion

    // region Exposed

    override fun prepareForReuse() {
        super.prepareForReuse()
        containerView.findViewById<ThumbnailView>(R.id.userThumbnailView).prepareForReuse()
        // Resetting here hides the accessories because neither updateWith hides the views the
        // other bind path showed.
        resetAccessoryView()
    }

    fun updateWith(groupMember: GroupMember, fileUrl: (String) -> GlideUrl?, isSelf: Boolean = false) {
        // For the current user, the name becomes the localized "you" string, and lastName is
        // nulled so setName shows that string alone.
        val firstName = if (isSelf) getString(R.string.you) else groupMember.firstName
        val lastName = if (isSelf) null else groupMember.lastName

        containerView.findViewById<ThumbnailView>(R.id.userThumbnailView).updateWith(groupMember, fileUrl)
        setName(firstName, lastName)
        setFunctions(groupMember.functions)
        containerView.findViewById<TextView>(R.id.userRowAdminTextView).isVisible = groupMember.isAdmin
        containerView.findViewById<MaterialButton>(R.id.userRowDenyAccessButton).isVisible = groupMember.isUnapproved()
        // The listener captures this bind's groupMember and is replaced on every bind, so a
        // recycled row never reports the previous member.
        containerView.findViewById<MaterialButton>(R.id.userRowDenyAccessButton).setOnClickListener { onDenyAccessButtonClicked?.invoke(groupMember) }
        containerView.findViewById<MaterialButton>(R.id.userRowGrantAccessButton).isGone = !groupMember.isUnapproved()
        containerView.findViewById<MaterialButton>(R.id.userRowGrantAccessButton).setOnClickListener { onGrantAccessButtonClicked?.invoke(groupMember) }
    }

    fun highlightName(user: User, firstNameQueries: List<QueryMatch>, lastNameQueries: List<QueryMatch>) {
        val name = SpannableString(user.name)
        // First-name matches take the first occurrence and last-name matches the last. For "Ann
        // Annson" with match "Ann", first name spans 0..3 and last name spans 4..7. The match must
        // be found in the name for the span start to be valid.
        firstNameQueries.forEach { setHighlightSpan(name, it.match, it.query) }
        lastNameQueries.forEach { setHighlightSpan(name, it.match, it.query, true) }
        containerView.findViewById<TextView>(R.id.nameTextView).text = name
    }

    fun highlightFunctions(user: User, functionByQuery: List<QueryMatch>) {
        // The join uses the same ", " separator as setFunctions so match positions line up with
        // the displayed text, e.g. ["Elder", "Deacon"] becomes "Elder, Deacon".
        val functions = SpannableString(user.functions.joinToString(", "))
        functionByQuery.forEach { setHighlightSpan(functions, it.match, it.query) }
        containerView.findViewById<TextView>(R.id.functionsTextView).text = functions
    }

    fun updateWith(user: User, fileUrl: (String) -> GlideUrl?, showCheckBox: Boolean = false, isChecked: Boolean = false) {
        containerView.findViewById<ThumbnailView>(R.id.userThumbnailView).updateWith(user, fileUrl)

        setName(user.firstName, user.lastName)
        setFunctions(user.functions)

        // The background is set on every bind of a plain user, giving the row its white ripple
        // look.
        containerView.findViewById<View>(R.id.userContainer).background = drawable(R.drawable.shape_square_white_with_ripple)
        containerView.findViewById<CheckBox>(R.id.userRowCheckBox).isVisible = showCheckBox
        containerView.findViewById<CheckBox>(R.id.userRowCheckBox).isChecked = isChecked
    }

    // endregion

    // region Private

    @SuppressLint("SetTextI18n")
    private fun setName(firstName: String?, lastName: String?) {
        // Both parts give "Ann Lee"; a missing lastName gives just "Ann", and a missing firstName
        // leaves the text null even if lastName is set.
        containerView.findViewById<TextView>(R.id.nameTextView).text = when {
            firstName != null && lastName != null -> "$firstName $lastName"
            else -> firstName
        }
    }

    private fun setFunctions(functions: List<String>) {
        val hasFunctions = functions.isNotEmpty()
        // An empty list hides the view, and the text is then set to an empty string.
        containerView.findViewById<TextView>(R.id.functionsTextView).isVisible = hasFunctions
        containerView.findViewById<TextView>(R.id.functionsTextView).text = functions.joinToString(", ")
    }

    private fun resetAccessoryView() {
        containerView.findViewById<MaterialButton>(R.id.userRowDenyAccessButton).isGone = true
        containerView.findViewById<MaterialButton>(R.id.userRowGrantAccessButton).isGone = true
        containerView.findViewById<CheckBox>(R.id.userRowCheckBox).isGone = true
        containerView.findViewById<TextView>(R.id.userRowAdminTextView).isGone = true
    }

    private fun setHighlightSpan(spanText: SpannableString, text: String, query: String, isLastName: Boolean = false) {
        val highlightColor = color(R.color.churchSpecificColor)
        val from = if (isLastName) spanText.lastIndexOf(text, ignoreCase = true) else spanText.indexOf(text, ignoreCase = true)
        // The span's length comes from the query, not the match, starting where the match was
        // found, so from + query.length must stay within the text.
        val to = from + query.length
        val span = ForegroundColorSpan(highlightColor)
        spanText.setSpan(span, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // endregion
}
