/*
 * A one-row list item view that adds the single_line_item layout when constructed and exposes its
 * title, dividers, accessory text and icon as properties that write straight into child views
 * looked up by id. When XML attributes are given, init reads them once to seed those values. After
 * that, the setters keep the child views in sync. Clicks go to the inner container rather than to
 * the frame itself.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.setMarginStart
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import com.google.android.material.textview.MaterialTextView

class SingleLineItem @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0

) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Has no backing field, so it always reflects the title view's current text, including text
     * set from XML.
     */
    var title: String
        get() = findViewById<TextView>(R.id.singleLineItemTitleTextView).text.toString()
        set(value) {
            findViewById<TextView>(R.id.singleLineItemTitleTextView).text = value
        }

    /**
     * A property initializer does not run the setter, so the divider keeps the layout's own
     * visibility until this is assigned.
     */
    var isTopDividerVisible: Boolean = false
        set(value) {
            field = value
            findViewById<View>(R.id.topDividerView).isVisible = value
        }

    var isBottomDividerVisible: Boolean = false
        set(value) {
            field = value
            findViewById<View>(R.id.bottomDividerView).isVisible = value
        }

    var accessoryText: String? = null
        set(value) {
            field = value
            findViewById<MaterialTextView>(R.id.singleLineItemAccessoryTextView).text = value
            // Text is assigned even when the view is hidden, and visibility follows
            // isNotNullOrBlank of the same value.
            findViewById<MaterialTextView>(R.id.singleLineItemAccessoryTextView).isVisible = value.isNotNullOrBlank()
        }

    init {
        addSubview(R.layout.single_line_item)

        attributeSet?.let { attrs ->
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.SingleLineItem, 0, 0)

            // Indices are positions in the SingleLineItem styleable array. An unset inset falls
            // back to dp(16f), converted to whole pixels.
            isTopDividerVisible = attributes.getBoolean(6, false)
            findViewById<View>(R.id.topDividerView).setMarginStart(
                attributes.getDimension(7, dp(16f)).toInt()
            )

            isBottomDividerVisible = attributes.getBoolean(4, false)
            findViewById<View>(R.id.bottomDividerView).setMarginStart(
                attributes.getDimension(5, dp(16f)).toInt()
            )

            // getText returns null for an unset attribute, so an attribute set without a title
            // clears the layout's title.
            findViewById<TextView>(R.id.singleLineItemTitleTextView).text = attributes.getText(3)
            // Falling back to currentTextColor keeps the layout's color when no color attribute is
            // given.
            findViewById<TextView>(R.id.singleLineItemTitleTextView).setTextColor(
                attributes.getColor(
                    0,
                    findViewById<TextView>(R.id.singleLineItemTitleTextView).currentTextColor
                )
            )

            // -1 marks a missing resource, which yields a null drawable and so hides the image
            // view.
            val imageRes = attributes.getResourceId(1, -1)
            setImageDrawable(
                if (imageRes != -1) drawable(imageRes) else null,
                attributes.getColorStateList(2)
            )

            // Must come after every read from attributes.
            attributes.recycle()
        }
    }

    /**
     * Forwards to the inner container, so the frame itself never receives the listener. Passing
     * null clears the container's listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        findViewById<ConstraintLayout>(R.id.singleLineItemContainer).setOnClickListener(l)
    }

    /**
     * A null tint keeps the image view's existing tint instead of clearing it. Visibility depends
     * only on whether the drawable is null.
     */
    fun setImageDrawable(drawable: Drawable?, tint: ColorStateList?) {
        findViewById<ImageView>(R.id.singleLineItemImageView).setImageDrawable(drawable)
        findViewById<ImageView>(R.id.singleLineItemImageView).imageTintList =
            tint ?: findViewById<ImageView>(R.id.singleLineItemImageView).imageTintList
        findViewById<ImageView>(R.id.singleLineItemImageView).isVisible = drawable != null
    }
}
