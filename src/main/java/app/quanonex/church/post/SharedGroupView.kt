/*
 * Shows a shared group as a card, inflating its layout once and then re-binding it through
 * updateWith whenever new data arrives. The last group passed in is kept so the action and main
 * button clicks can hand it to their callbacks, while the delete callback takes no argument. A
 * null group turns the card into a compact deleted state. A present group fills in its image,
 * name, member count and an action button whose label follows membership state. prepareForReuse
 * clears the image on the image view using the manager kept from the latest load.
 */
package app.quanonex.church.post

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.model.CornerRadius
import app.quanonex.church.model.GroupMemberState
import app.quanonex.church.model.GroupType

import com.bumptech.glide.RequestManager

import android.view.View
import android.widget.TextView
import app.quanonex.church.common.ui.media.ImageTransformation
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.button.MaterialButton

class SharedGroupView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var onDeleteButtonClicked: (() -> Unit)? = null
    var onActionButtonClicked: ((SharedGroup) -> Unit)? = null
    var onButtonClicked: ((SharedGroup) -> Unit)? = null
    /**
     * The setter only swaps the container background between white and grey rounded shapes, so it
     * works the same before or after updateWith.
     */
    var hasWhiteBackground: Boolean = false
        set(value) {
            field = value
            findViewById<View>(R.id.sharedGroupContainer).background = drawable(
                if (value) R.drawable.shape_white_rounded_corner_16dp else R.drawable.shape_grey_3_rounded_corner_16dp
            )
        }

    /**
     * Set by each loadImage call. It is not reset when a later group has no image, so
     * prepareForReuse may use a manager from an earlier bind.
     */
    private var requestManager: RequestManager? = null
    private var sharedGroup: SharedGroup? = null

    init {
        addSubview(R.layout.shared_group_view)

        // Clipping to the outline lets the rounded background crop child content too.
        findViewById<View>(R.id.sharedGroupContainer).clipToOutline = true
        findViewById<View>(R.id.sharedGroupDeleteButton).setOnClickListener { onDeleteButtonClicked?.invoke() }
        // The listeners read sharedGroup at click time, so clicks before the first bind, or after
        // binding null, do nothing.
        findViewById<MaterialButton>(R.id.sharedGroupActionButton).setOnClickListener { sharedGroup?.let { onActionButtonClicked?.invoke(it) } }
        findViewById<View>(R.id.sharedGroupButton).setOnClickListener { sharedGroup?.let { onButtonClicked?.invoke(it) } }
    }

    fun prepareForReuse() {
        findViewById<ImageView>(R.id.sharedGroupImageView).clear(requestManager)
    }

    fun updateWith(sharedGroup: SharedGroup?, fileUrl: ((String) -> GlideUrl?), showDeleteButton: Boolean) {
        this.sharedGroup = sharedGroup
        findViewById<View>(R.id.sharedGroupDeleteButton).isVisible = showDeleteButton
        val groupIsDeleted = sharedGroup == null
        // A deleted group collapses to wrap content around the deleted text, and a live group gets
        // a fixed height of 140 dp.
        findViewById<View>(R.id.sharedGroupContainer).layoutHeight = if (groupIsDeleted) WRAP_CONTENT else dp(140)
        findViewById<TextView>(R.id.sharedGroupDeletedTextView).isVisible = groupIsDeleted
        findViewById<ImageView>(R.id.sharedGroupImageView).isVisible = !groupIsDeleted
        findViewById<TextView>(R.id.sharedGroupNameTextView).isVisible = !groupIsDeleted
        findViewById<TextView>(R.id.sharedGroupDescriptionTextView).isVisible = !groupIsDeleted
        findViewById<MaterialButton>(R.id.sharedGroupActionButton).isVisible = !groupIsDeleted
        // Set before the early return so a null group hides the indicator. A live group sets it
        // again at the end.
        findViewById<View>(R.id.sharedGroupActivityIndicator).isVisible = sharedGroup?.isLoading == true
        (sharedGroup ?: return).run {
            // With no image key, a white-tinted placeholder is centered with 32 dp side padding.
            // Each property set here is overwritten in the else branch, because the view may be
            // reused.
            if (image == null) {
                findViewById<ImageView>(R.id.sharedGroupImageView).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    imageTintList = this@SharedGroupView.colorStateList(R.color.white)
                    background = this@SharedGroupView.drawable(R.drawable.shape_share_group_church_specific)
                    setPadding(this@SharedGroupView.dp(32), 0, this@SharedGroupView.dp(32), 0)
                    setImageDrawable(this@SharedGroupView.drawable(R.drawable.ic_group_placeholder))
                }
            } else {
                findViewById<ImageView>(R.id.sharedGroupImageView).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    imageTintList = null
                    background = this@SharedGroupView.drawable(R.drawable.shape_share_group_white)
                    setPadding(0, 0, 0, 0)
                    // The corner radius is 15 dp in its first and fourth values and 0 in the other
                    // two. fileUrl maps the image key to the request URL.
                    requestManager = loadImage(
                        fileUrl.invoke(image.key),
                        CornerRadius(this@SharedGroupView.dp(15f), 0f, 0f, this@SharedGroupView.dp(15f)),
                        ImageTransformation(),
                        true,
                    )
                }
            }

            findViewById<TextView>(R.id.sharedGroupNameTextView).text = name
            // A count of 1 picks the singular string, and 0 or 5 pick the plural string formatted
            // with that count.
            findViewById<TextView>(R.id.sharedGroupDescriptionTextView).text = if (numberOfMembers == 1) getString(R.string.group_with_one_member) else getString(R.string.group_with_x_members, numberOfMembers)

            // This title is shown only when the member state is NONE.
            val actionButtonTitle = when (type) {
                GroupType.INVITATION_ONLY -> getString(R.string.request_access)
                else -> getString(R.string.become_member)
            }

            findViewById<MaterialButton>(R.id.sharedGroupActionButton).apply {
                // While loading, the label color switches from white to churchSpecificColor.
                setTextColor(this@SharedGroupView.color(if (isLoading) R.color.churchSpecificColor else R.color.white))
                text = when (groupMemberState) {
                    GroupMemberState.PENDING -> this@SharedGroupView.getString(R.string.withdraw_request)
                    GroupMemberState.APPROVED -> this@SharedGroupView.getString(R.string.go_to_group)
                    GroupMemberState.NONE -> actionButtonTitle
                }
            }

            findViewById<View>(R.id.sharedGroupActivityIndicator).isVisible = isLoading
        }
    }

}
