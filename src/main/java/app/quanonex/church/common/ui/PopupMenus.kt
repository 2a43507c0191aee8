/*
 * Builds and shows PopupMenu instances for admin actions on charities, group members and church
 * members. Both popupMenu overloads inflate a menu resource, pass item clicks to an optional
 * callback and can retitle items. The Position overload first places a 1x1 anchor view at the
 * given coordinates in the activity's content view. Each show function builds its popup through
 * that overload, hides the items the caller does not allow, then shows it. Every popup removes its
 * anchor from the content view when it is dismissed.
 */
package app.quanonex.church.common.ui

import android.app.Activity
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.layoutWidth
import app.quanonex.church.model.Charity
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.GroupMember
import app.quanonex.church.model.Position

object PopupMenus {

    /**
     * Anchors the popup to a view the caller supplies, using the caller's gravity; the popup is
     * returned unshown, so the caller can still change items before show().
     */
    fun popupMenu(
        activity: Activity,
        menuResId: Int,
        anchor: View,
        gravity: Int,
        itemTitles: Map<Int, String>? = null,
        onMenuItemClick: ((MenuItem) -> Unit)? = null
    ): PopupMenu {
        val popup = PopupMenu(activity, anchor, gravity).apply {
            menuInflater.inflate(menuResId, menu)
            setOnMenuItemClickListener { item ->
                onMenuItemClick?.invoke(item)
                // Returning true marks every click as handled, even when no callback was given.
                true
            }
            setOnDismissListener {
                // The anchor passed in is removed from the activity's content view once the popup
                // closes.
                activity.contentView.removeView(anchor)
            }
        }

        // Each key must be an item id in the inflated menu; because these titles are applied after
        // inflation, they replace the resource titles.
        itemTitles?.forEach { (key, value) ->
            popup.menu.findItem(key).title = value
        }

        return popup
    }

    fun showCharityAdminMenu(
        activity: Activity,
        position: Position,
        charity: Charity,
        canStop: Boolean = true,
        onEditCharityClicked: (Charity) -> Unit,
        onStopCharityClicked: (Charity) -> Unit
    ) {
        val popup = popupMenu(
            activity,
            R.menu.charity_admin,
            position,
            null
        ) { item ->
            when (item.itemId) {
                R.id.editCharityMenuItem -> onEditCharityClicked(charity)
                R.id.stopCharityMenuItem -> onStopCharityClicked(charity)
            }
        }

        with (popup) {
            // Visibility is set before show(), so when canStop is false the stop item never
            // appears and only the edit item can be chosen.
            menu.findItem(R.id.stopCharityMenuItem).isVisible = canStop
            show()
        }
    }

    fun showGroupAdminPopup(
        activity: Activity,
        position: Position,
        groupMember: GroupMember,
        canMakeAdmin: Boolean = true,
        canDelete: Boolean = true,
        onMakeGroupMemberClicked: (GroupMember) -> Unit,
        onDeleteGroupMemberClicked: (GroupMember) -> Unit
    ) {
        // The delete item's title is replaced with the delete_group_member string, formatted with
        // the member's first name.
        val popup = popupMenu(
            activity,
            R.menu.group_admin,
            position,
            mapOf(
                Pair(
                    R.id.deleteGroupMemberMenuItem,
                    activity.getString(
                        R.string.delete_group_member,
                        groupMember.firstName
                    )
                )
            )
        ) { item ->
            when (item.itemId) {
                R.id.deleteGroupMemberMenuItem -> onDeleteGroupMemberClicked(groupMember)
                R.id.makeGroupAdminMenuItem -> onMakeGroupMemberClicked(groupMember)
            }
        }

        with(popup) {
            menu.findItem(R.id.makeGroupAdminMenuItem).isVisible = canMakeAdmin
            menu.findItem(R.id.deleteGroupMemberMenuItem).isVisible = canDelete
            show()
        }
    }

    fun popupMenu(
        activity: Activity,
        menuResId: Int,
        position: Position,
        itemTitles: Map<Int, String>? = null,
        onMenuItemClick: ((MenuItem) -> Unit)? = null
    ): PopupMenu {
        val anchorView = placeAnchorView(activity, position)
        // BOTTOM or CENTER_HORIZONTAL places the menu below the 1x1 anchor and centred on it, so
        // it opens under the given coordinates.
        val popup = PopupMenu(activity, anchorView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            menuInflater.inflate(menuResId, menu)
            setOnMenuItemClickListener { item ->
                onMenuItemClick?.invoke(item)
                true
            }
            setOnDismissListener {
                // Removing the view made by placeAnchorView means a new anchor added for each
                // popup does not stay in the content view after that popup closes.
                activity.contentView.removeView(anchorView)
            }
        }

        itemTitles?.forEach { (key, value) ->
            popup.menu.findItem(key).title = value
        }

        return popup
    }

    fun showChurchMemberAdminMenu(
        activity: Activity,
        position: Position,
        churchMember: ChurchMember,
        onDeleteChurchMemberClicked: (ChurchMember) -> Unit
    ) {
        val popup = popupMenu(
            activity,
            R.menu.menu_churchmember_admin,
            position,
            null
        ) { item ->
            when (item.itemId) {
                R.id.deleteChurchMemberMenuItem -> onDeleteChurchMemberClicked(churchMember)
            }
        }

        // No items are hidden here, so every item in menu_churchmember_admin is shown; a click on
        // any item other than the delete item does nothing.
        popup.show()
    }

    // Adds a 1x1 view at the given position to serve as the popup's anchor
    private fun placeAnchorView(
        activity: Activity,
        position: Position
    ): View {
        val anchorView = View(activity)
        activity.contentView.addView(anchorView)
        anchorView.layoutWidth = 1
        anchorView.layoutHeight = 1
        // x and y position the view within the content view and are set after the view has been
        // added there.
        anchorView.x = position.x
        anchorView.y = position.y
        return anchorView
    }
}
