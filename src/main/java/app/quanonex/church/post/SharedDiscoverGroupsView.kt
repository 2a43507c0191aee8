/*
 * Shows a rounded "discover groups" card inside a post, with an action button and a delete button
 * whose clicks go to two optional callbacks. Its look switches between a white and a grey_3
 * variant through hasWhiteBackground, and the delete button's visibility follows isEditable. Both
 * setters look up child views, so they rely on the layout inflated in init.
 */
package app.quanonex.church.post

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.drawable

import com.google.android.material.button.MaterialButton

class SharedDiscoverGroupsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Swaps the background, image, backdrop colour and overlay image together so all four match.
     * Kotlin does not run this setter for the initial false, so until the property is assigned the
     * card keeps whatever the layout defines.
     */
    var hasWhiteBackground: Boolean = false
        set(value) {
            field = value

            if (value) {
                findViewById<ConstraintLayout>(R.id.discoverGroupsContainer).apply {
                    background = this@SharedDiscoverGroupsView.drawable(R.drawable.shape_white_rounded_corner_16dp)
                }

                findViewById<AppCompatImageView>(R.id.discoverGroupsImageView).apply {
                    setImageDrawable(this@SharedDiscoverGroupsView.drawable(R.drawable.img_discover_groups_white))
                }

                findViewById<View>(R.id.discoverGroupsBackground).apply {
                    setBackgroundColor(this@SharedDiscoverGroupsView.color(R.color.white))
                }

                findViewById<AppCompatImageView>(R.id.discoverGroupsImageOverlayView).apply {
                    setImageDrawable(this@SharedDiscoverGroupsView.drawable(R.drawable.img_giving_triangle_white))
                }

            } else {
                findViewById<ConstraintLayout>(R.id.discoverGroupsContainer).apply {
                    background = this@SharedDiscoverGroupsView.drawable(R.drawable.shape_grey_3_rounded_corner_16dp)
                }

                findViewById<AppCompatImageView>(R.id.discoverGroupsImageView).apply {
                    setImageDrawable(this@SharedDiscoverGroupsView.drawable(R.drawable.img_discover_groups_grey_3))
                }

                findViewById<View>(R.id.discoverGroupsBackground).apply {
                    setBackgroundColor(this@SharedDiscoverGroupsView.color(R.color.grey_3))
                }

                findViewById<AppCompatImageView>(R.id.discoverGroupsImageOverlayView).apply {
                    setImageDrawable(this@SharedDiscoverGroupsView.drawable(R.drawable.img_giving_triangle_grey_3))
                }
            }
        }

    /**
     * Both callbacks are read at click time by the listeners set in init; a null callback makes
     * the click do nothing.
     */
    var onActionButtonClicked: (() -> Unit)? = null 
    var onDeleteButtonClicked: (() -> Unit)? = null

    /**
     * As with hasWhiteBackground, the initial true does not call the setter, so the button starts
     * however the layout sets it.
     */
    var isEditable: Boolean = true
        set(value) {
            field = value
            findViewById<AppCompatImageButton>(R.id.discoverGroupsDeleteButton).apply {
                isVisible = value
            }
        }

    init {
        // Inflation must come first, since every findViewById below and in the setters needs these
        // child views.
        addSubview(R.layout.shared_discover_groups_view)

        findViewById<ConstraintLayout>(R.id.discoverGroupsContainer).apply {
            // Clipping to the outline makes the children follow the rounded background shape
            // instead of drawing past its corners.
            clipToOutline = true
        }

        findViewById<FrameLayout>(R.id.discoverGroupsAppIconContainer).apply {
            clipToOutline = true
        }

        findViewById<AppCompatImageButton>(R.id.discoverGroupsDeleteButton).apply {
            setOnClickListener {
                onDeleteButtonClicked?.invoke()
            }
        }

        findViewById<MaterialButton>(R.id.discoverGroupsGoToButton).apply {
            setOnClickListener {
                onActionButtonClicked?.invoke()
            }
        }
    }

    fun prepareForReuse() {
    }
}
