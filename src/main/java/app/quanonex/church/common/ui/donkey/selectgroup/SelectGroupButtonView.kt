/*
 * A group picker button that inflates its own layout and restyles the inner views in place. Its
 * size, from the layout attribute or code, sets container height, image size, text orientation and
 * text size, and picks the chevron and placeholder icons. updateWith fills the name and picture
 * from a Group, or shows a prompt and chevron when there is none. setEnabled and
 * setOnClickListener act on the inner container rather than this frame, and every step finds views
 * inflated in init.
 */
package app.quanonex.church.common.ui.donkey.selectgroup

import com.bumptech.glide.load.model.GlideUrl
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.font
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.android.layoutWidth
import app.quanonex.church.common.extension.glide.loadThumbnail
import app.quanonex.church.model.Group
import com.google.android.material.textview.MaterialTextView

class SelectGroupButtonView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Declaration order matters: the styleable's integer is used as an index into values(), so 0
     * is NORMAL and 1 is SMALL.
     */
    enum class Size {
        NORMAL,
        SMALL,
    }

    var size: Size = Size.NORMAL
        set(newSize) {
            field = newSize
            updateSize()
        }

    private val buttonSize: Int
        get() = dp(
            when (size) {
                Size.NORMAL -> 56
                Size.SMALL -> 36
            }
        )

    private val chevronDownResourceId: Int
        get() = when (size) {
            Size.NORMAL -> R.drawable.ic_chevron_down
            Size.SMALL -> R.drawable.ic_chevron_down_small
        }

    private val groupPlaceholderResourceId: Int
        get() = when (size) {
            Size.NORMAL -> R.drawable.ic_group_placeholder
            Size.SMALL -> R.drawable.ic_group_placeholder_small
        }

    private val groupTextSize: Float
        get() = when (size) {
            Size.NORMAL -> 14.toFloat()
            Size.SMALL -> 12.toFloat()
        }

    private val imageViewSize: Int
        get() = dp(
            when (size) {
                Size.NORMAL -> 40
                Size.SMALL -> 20
            }
        )

    private val textContainerOrientation: Int
        get() = when (size) {
            Size.NORMAL -> LinearLayout.VERTICAL
            Size.SMALL -> LinearLayout.HORIZONTAL
        }

    init {
        // Inflated before attributes are read, because assigning size below runs updateSize, which
        // looks up these children. Without an attributeSet updateSize never runs, so the layout
        // file's own sizes stay.
        addSubview(R.layout.select_group_button_view)

        attributeSet?.let {
            val typedArray = context.theme.obtainStyledAttributes(it, R.styleable.SelectGroupButtonView, 0, 0)
            // The size attribute is the first entry of the styleable
            val sizeRawValue = typedArray.getInt(0, size.ordinal)
            // Only 0 or 1 map to a Size; when the attribute is absent the default keeps NORMAL.
            size = Size.values()[sizeRawValue]
            typedArray.recycle()
        }
    }

    /**
     * Width of the inner container, which is 0 until it has gone through a layout pass.
     */
    val containerWidth: Int
        get() = findViewById<ConstraintLayout>(R.id.selectGroupButtonContainer).width

    // ---------------------------------------------------------------------------------------------------
    // region: Public functions

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // The inner container holds the click listener, so disabling it stops clicks too; the
        // overlay shows only while disabled.
        findViewById<ConstraintLayout>(R.id.selectGroupButtonContainer).isEnabled = enabled
        findViewById<View>(R.id.selectGroupButtonDisabledImageViewOverlay).visibility = if (!enabled) VISIBLE else GONE
        val nameTextView = findViewById<MaterialTextView>(R.id.selectGroupButtonNameTextView)
        nameTextView.typeface = font(if (enabled) R.font.lato_bold else R.font.lato_regular)
        nameTextView.setTextColor(color(if (enabled) R.color.churchSpecificColor else R.color.grey_1))
    }

    /**
     * Routes the listener to the inner container, so the View handed to it is that container, not
     * this frame.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        findViewById<ConstraintLayout>(R.id.selectGroupButtonContainer).setOnClickListener(listener)
    }

    fun updateWith(group: Group?, fileUrl: (String) -> GlideUrl?) {
        findViewById<MaterialTextView>(R.id.selectGroupButtonNameTextView).text =
            group?.name ?: getString(R.string.select_a_group)
        val imageView = findViewById<AppCompatImageView>(R.id.selectGroupButtonImageView)
        // Cleared first so a tint left by an earlier chevron or placeholder does not color a
        // loaded photo.
        imageView.imageTintList = null

        if (group != null) {
            val image = group.image
            if (image != null) {
                // fileUrl turns the thumbnail key into a request; its result, null included, goes
                // straight to loadThumbnail with setGroupImagePlaceHolder as the callback.
                val thumbnailUrl = fileUrl(image.thumbnailKey)
                imageView.loadThumbnail(thumbnailUrl, true) {
                    setGroupImagePlaceHolder()
                }
            } else {
                setGroupImagePlaceHolder()
            }
        } else {
            // No group: grey circle with a chevron tinted in the church color. The chevron comes
            // from the current size, so set size before calling this; updateSize does not swap
            // icons already shown.
            imageView.background = drawable(R.drawable.shape_circle_grey_3)
            imageView.scaleType = ImageView.ScaleType.CENTER
            imageView.imageTintList = colorStateList(R.color.churchSpecificColor)
            imageView.setImageDrawable(drawable(chevronDownResourceId))
        }
    }

    // endregion

    // ---------------------------------------------------------------------------------------------------
    // region: Private functions

    private fun setGroupImagePlaceHolder() {
        val imageView = findViewById<AppCompatImageView>(R.id.selectGroupButtonImageView)
        // White-tinted, size-dependent group icon centered over the picture placeholder
        // background.
        imageView.background = drawable(R.drawable.ic_picture_placeholder)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imageView.imageTintList = colorStateList(R.color.white)
        imageView.setImageDrawable(drawable(groupPlaceholderResourceId))
    }

    private fun updateSize() {
        // NORMAL gives a 56 container, 40 square image and vertical text at 14 sp; SMALL gives 36,
        // 20 and horizontal text at 12 sp.
        findViewById<ConstraintLayout>(R.id.selectGroupButtonContainer).layoutHeight = buttonSize
        findViewById<AppCompatImageView>(R.id.selectGroupButtonImageView).layoutHeight = imageViewSize
        findViewById<AppCompatImageView>(R.id.selectGroupButtonImageView).layoutWidth = imageViewSize
        findViewById<LinearLayout>(R.id.selectGroupButtonTextContainer).orientation = textContainerOrientation
        findViewById<MaterialTextView>(R.id.selectGroupButtonNameTextView).textSize = groupTextSize
    }

    // endregion
}
