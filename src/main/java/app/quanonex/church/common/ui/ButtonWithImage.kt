/*
 * A compound button that puts a fixed layout inside itself and reaches its title, image and
 * container views by id on every access, keeping no references of its own. The constructor styles
 * it once from XML attributes; later changes go through title and setImageDrawable.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.drawable

class ButtonWithImage @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attributeSet, defStyleAttr) {

    var title: String
        get() = findViewById<TextView>(R.id.buttonWithImageTitleTextView).text.toString()
        set(value) {
            findViewById<TextView>(R.id.buttonWithImageTitleTextView).text = value
        }

    init {
        // Has to run before the findViewById calls below, which expect this layout's title, image
        // and container views to be present.
        addSubview(R.layout.button_with_image)
        // With no attribute set, as when built from code, the layout's own defaults stay and no
        // icon is set here.
        attributeSet?.let {
            val array = context.obtainStyledAttributes(it, R.styleable.ButtonWithImage, 0, 0)
            // A resource id of -1 means the attribute at index 4 is absent; font is then null and
            // the typeface below stays unchanged.
            val font = if (array.getResourceId(
                    4,
                    -1
                ) != -1
            ) {
                ResourcesCompat.getFont(
                    context,
                    array.getResourceId(4, -1)
                )
            } else {
                null
            }
            findViewById<TextView>(R.id.buttonWithImageTitleTextView).typeface =
                font ?: findViewById<TextView>(R.id.buttonWithImageTitleTextView).typeface
            findViewById<TextView>(R.id.buttonWithImageTitleTextView).text =
                array.getText(3)
            findViewById<TextView>(R.id.buttonWithImageTitleTextView).setTextColor(
                array.getColor(
                    0,
                    findViewById<TextView>(R.id.buttonWithImageTitleTextView).currentTextColor
                )
            )
            // Same -1 check as for the font: with no resource at index 5 the container keeps its
            // layout background.
            val buttonWithImageBackground = if (array.getResourceId(
                    5,
                    -1
                ) != -1
            ) {
                drawable(
                    array.getResourceId(
                        5,
                        -1
                    )
                )
            } else {
                null
            }
            findViewById<FrameLayout>(R.id.buttonWithImageContainer).background =
                buttonWithImageBackground ?: findViewById<FrameLayout>(
                    R.id.buttonWithImageContainer
                ).background
            val buttonWithImageIconDrawable = if (array.getResourceId(
                    1,
                    -1
                ) != -1
            ) {
                drawable(
                    array.getResourceId(
                        1,
                        -1
                    )
                )
            } else {
                null
            }
            // Called even when there is no icon, so a button without the index 1 attribute gets
            // its image view hidden.
            setImageDrawable(
                buttonWithImageIconDrawable,
                array.getColorStateList(2),
            )
            array.recycle()
        }
    }

    /**
     * A null drawable hides the image view, and a null tint list keeps the current tint, so this
     * method can replace a tint but not clear it.
     */
    fun setImageDrawable(drawable: Drawable?, colorStateList: ColorStateList?) {
        findViewById<AppCompatImageView>(R.id.buttonWithImageView).setImageDrawable(drawable)
        findViewById<AppCompatImageView>(R.id.buttonWithImageView).imageTintList =
            colorStateList ?: findViewById<AppCompatImageView>(R.id.buttonWithImageView).imageTintList
        findViewById<AppCompatImageView>(R.id.buttonWithImageView).isVisible = drawable != null
    }

    /**
     * The listener goes to the inner container and super is not called, so clicks register on the
     * container and the outer view keeps no listener.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        findViewById<FrameLayout>(R.id.buttonWithImageContainer).setOnClickListener(listener)
    }
}
