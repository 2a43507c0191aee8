package app.quanonex.church.user

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.widget.recyclerview.color
import app.quanonex.church.common.extension.widget.recyclerview.drawable
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.QueryMatch
import app.quanonex.church.model.User
import app.quanonex.church.model.isUnapproved
import app.quanonex.church.model.name
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.row_user.*

class UserRowViewHolder(override val containerView: View) : BetterViewHolder(containerView), LayoutContainer {

    // region Callbacks

    var onDenyAccessButtonClicked: ((GroupMember) -> Unit)? = null
    var onGrantAccessButtonClicked: ((GroupMember) -> Unit)? = null

    // endregion

    // region Computed Properties

    var isEnabled: Boolean
        get() = itemView.isEnabled
        set(value) {
            // The container has its own listeners, so it is enabled and disabled together with
            // itemView.
            itemView.isEnabled = value
            userContainer.isEnabled = value
        }

    // endregion

    // region Initialise

    init {
        // Taps on the inner container are forwarded to itemView, so the row's own click listener
        // fires.
        userContainer.setOnClickListener { itemView.callOnClick() }
        // A long click is forwarded only when a long-click listener exists. Otherwise it returns
        // false, so the event is not consumed.
        userContainer.setOnLongClickListener { if (hasOnLongClickListener) itemView.performLongClick() else false }
    }

    // endregion

    // region Exposed

    override fun prepareForReuse() {
        super.prepareForReuse()
        userThumbnailView.prepareForReuse()
        // Both updateWith overloads set only some accessory views. Hiding all of them here keeps a
        // recycled row from showing a stale checkbox, admin label or access buttons.
        resetAccessoryView()
    }

    fun updateWith(groupMember: GroupMember, fileUrl: FileUrlClosure, isSelf: Boolean = false) {
        // Your own row shows the localized "you" with no last name, so setName shows one word.
        val firstName = if (isSelf) getString(R.string.you) else groupMember.firstName
        val lastName = if (isSelf) null else groupMember.lastName

        userThumbnailView.updateWith(groupMember, fileUrl)
        setName(firstName, lastName)
        setFunctions(groupMember.functions)
        userRowAdminTextView.isVisible = groupMember.isAdmin
        userRowDenyAccessButton.isVisible = groupMember.isUnapproved
        // The listeners capture this groupMember and are replaced on every bind, so a recycled row
        // reports the right member.
        userRowDenyAccessButton.setOnClickListener { onDenyAccessButtonClicked?.invoke(groupMember) }
        userRowGrantAccessButton.isGone = !groupMember.isUnapproved
        userRowGrantAccessButton.setOnClickListener { onGrantAccessButtonClicked?.invoke(groupMember) }
    }

    fun highlightName(user: User, firstNameQueries: List<QueryMatch>, lastNameQueries: List<QueryMatch>) {
        val name = SpannableString(user.name)
        firstNameQueries.forEach { setHighlightSpan(name, it.match, it.query) }
        lastNameQueries.forEach { setHighlightSpan(name, it.match, it.query, true) }
        nameTextView.text = name
    }

    fun highlightFunctions(user: User, functionByQuery: List<QueryMatch>) {
        // Functions are joined with ", " as in setFunctions, so match offsets line up with the
        // text shown.
        val functions = SpannableString(user.functions.joinToString(", "))
        functionByQuery.forEach { setHighlightSpan(functions, it.match, it.query) }
        functionsTextView.text = functions
    }

    fun updateWith(user: User, fileUrl: FileUrlClosure, showCheckBox: Boolean = false, isChecked: Boolean = false) {
        userThumbnailView.updateWith(user, fileUrl)

        setName(user.firstName, user.lastName)
        setFunctions(user.functions)

        userContainer.background = drawable(R.drawable.shape_square_white_with_ripple)
        userRowCheckBox.isVisible = showCheckBox
        userRowCheckBox.isChecked = isChecked
    }

    // endregion

    // region Private

    @SuppressLint("SetTextI18n")
    private fun setName(firstName: String?, lastName: String?) {
        nameTextView.text = when {
            // If either part is null, only firstName is shown, and that may be null too.
            firstName != null && lastName != null -> "$firstName $lastName"
            else -> firstName
        }
    }

    private fun setFunctions(functions: List<String>) {
        val hasFunctions = functions.isNotEmpty()
        functionsTextView.isVisible = hasFunctions
        functionsTextView.text = functions.joinToString(", ")
    }

    private fun resetAccessoryView() {
        userRowDenyAccessButton.isGone = true
        userRowGrantAccessButton.isGone = true
        userRowCheckBox.isGone = true
        userRowAdminTextView.isGone = true
    }

    private fun setHighlightSpan(spanText: SpannableString, text: String, query: String, isLastName: Boolean = false) {
        val highlightColor = color(R.color.churchSpecificColor)
        // Last-name matches are searched from the end. For "Anna Janssen" and match "an",
        // lastIndexOf gives 6 and indexOf gives 0. The span length comes from query, so query "an"
        // colours 6 to 8.
        val from = if (isLastName) spanText.lastIndexOf(text, ignoreCase = true) else spanText.indexOf(text, ignoreCase = true)
        val to = from + query.length
        val span = ForegroundColorSpan(highlightColor)
        spanText.setSpan(span, from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // endregion
}
