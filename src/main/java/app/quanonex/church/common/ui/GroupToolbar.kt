/*
 * Shows the selected group's name and a subtitle with either its pending access requests or its
 * member count. The view renders again each time `group` is assigned. `updateUI` sets the title,
 * then the subtitle's text and colour, then its visibility. If the subtitle ends up shown, it
 * starts the delayed handler that later collapses it unless there are requests to act on.
 * `myChurchTitle` must be set before `group`, because only the `group` setter triggers a render.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.core.debounceHandler
import app.quanonex.church.model.Group
import app.quanonex.church.model.isHome
import app.quanonex.church.model.isMyChurch
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class GroupToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), CoroutineScope by MainScope() {

    /**
     * Any assignment, including the same value or null, runs a full render on the UI thread.
     */
    var group: Group? = null
        set(value) {
            field = value
            updateUI()
        }
    var myChurchTitle: String? = null
    var onClickListener: (() -> Unit)? = null

    private val canEdit: Boolean
        get() = group?.canEdit ?: false
    internal val hasSelectedGroupUnapprovedMembers: Boolean
        get() = numberOfUnapprovedMembersOfSelectedGroup > 0

    private val numberOfApprovedMembersOfSelectedGroup: Int
        get() = group?.numberOfApprovedMembers ?: 0

    private val numberOfUnapprovedMembersOfSelectedGroup: Int
        get() = group?.numberOfUnapprovedMembers ?: 0

    private fun hideSubtitleTextViewIfNeeded() {
        val subtitleTextView =
            findViewById<MaterialTextView>(R.id.groupToolbarSubtitleTextView)
        if (subtitleTextView.visibility == View.VISIBLE) hideSubtitleTextViewHandler()
    }

    /**
     * Falls back to true when no group is set, so the title then uses `myChurchTitle`.
     */
    private val isMyChurchGroup: Boolean
        get() = group?.isMyChurch() ?: true

    /**
     * Elvis binds tighter than `&&`, so this is true only for a non-null group that is neither
     * my-church nor home; a null group gives false.
     */
    private val isSubtitleVisible: Boolean
        get() = group?.isMyChurch()?.not() ?: false && group?.isHome()?.not() ?: false

    internal fun toggleSubtitleVisibilityAnimatedIfNeeded(shouldBeVisible: Boolean) {
        onUiThread {
            val subtitleTextView =
                findViewById<MaterialTextView>(R.id.groupToolbarSubtitleTextView)
            // Does nothing when the visibility already matches, for example a visible subtitle
            // with `shouldBeVisible` true.
            if ((subtitleTextView.visibility == View.VISIBLE) == shouldBeVisible) return@onUiThread
            subtitleTextView.visibility = if (shouldBeVisible) View.VISIBLE else View.GONE
        }
    }

    // After a delay the subtitle stays visible only while there are access requests this user can act on
    private val hideSubtitleTextViewHandler by lazy {
        // Built with `debounceHandler` using a 4000 ms delay and this view as its coroutine scope.
        debounceHandler(4_000L, this) {
            toggleSubtitleVisibilityAnimatedIfNeeded(canEdit && hasSelectedGroupUnapprovedMembers)
        }
    }

    init {
        // The layout is inflated first so that every later `findViewById` lookup can find its
        // views.
        addSubview(R.layout.group_toolbar)
        findViewById<LinearLayout>(R.id.groupToolbarContainer).setOnClickListener {
            onClickListener?.invoke()
        }
    }

    private fun updateUI() {
        onUiThread {
            findViewById<MaterialTextView>(R.id.groupToolbarTitleTextView).text =
                if (isMyChurchGroup) myChurchTitle ?: group?.name else group?.name

            findViewById<MaterialTextView>(R.id.groupToolbarSubtitleTextView).apply {
                // Example: with `canEdit` and 3 unapproved members, the plural request string is
                // used with 3. Without `canEdit`, the approved count decides, and a count of 0
                // also takes the plural member string.
                text = when {
                    !isSubtitleVisible -> ""
                    canEdit && numberOfUnapprovedMembersOfSelectedGroup == 1 ->
                        this@GroupToolbar.getString(R.string.number_of_access_requests_one)
                    canEdit && numberOfUnapprovedMembersOfSelectedGroup > 1 -> this@GroupToolbar.getString(
                        R.string.number_of_access_requests,
                        numberOfUnapprovedMembersOfSelectedGroup
                    )
                    numberOfApprovedMembersOfSelectedGroup == 1 -> this@GroupToolbar.getString(R.string.one_member_subtitle)
                    else -> this@GroupToolbar.getString(
                        R.string.multiple_members_subtitle,
                        numberOfApprovedMembersOfSelectedGroup
                    )
                }

                // Highlighted only when the same condition holds that the delayed handler uses to
                // keep the subtitle shown.
                val textColor =
                    if (canEdit && hasSelectedGroupUnapprovedMembers)
                        R.color.churchSpecificColor
                    else
                        R.color.grey_1
                setTextColor(this@GroupToolbar.color(textColor))

                // Visibility is set before the hide check so that the check sees the new state and
                // starts the delayed hide only for a shown subtitle.
                toggleSubtitleVisibilityAnimatedIfNeeded(isSubtitleVisible)
                hideSubtitleTextViewIfNeeded()
            }
        }
    }
}
