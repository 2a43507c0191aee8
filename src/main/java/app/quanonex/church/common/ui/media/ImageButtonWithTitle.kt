/*
 * Inflates an image button with a title under it and sets the image, the title and the content
 * description from XML attributes. A click listener set on the container is also set on the inner
 * image button, so taps on either one reach it. The title and image can be changed later through
 * title and setImageResource.
 */
package app.quanonex.church.common.ui.media

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import com.google.android.material.textview.MaterialTextView

class ImageButtonWithTitle @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        addSubview(R.layout.view_image_button_with_title)

        isFocusable = true

        // Without XML attributes the image and title stay as the inflated layout defines them.
        attrs?.let { attributeSet ->
            context.obtainStyledAttributes(
                attributeSet,
                R.styleable.ImageButtonWithTitle,
                0, 0
            ).apply {
                val title = getText(1)
                val imageRes = getResourceId(0, -1)

                // The title is also used as the content description, so accessibility services
                // read the same text.
                this@ImageButtonWithTitle.title = title
                contentDescription = title

                // A missing image attribute yields -1, which keeps the image from the layout.
                if (imageRes != -1) setImageResource(imageRes)

                // Frees the TypedArray once both values have been read.
                recycle()
            }

        }
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        findViewById<AppCompatImageButton>(R.id.imageButton).setOnClickListener(l)
    }

    var title: CharSequence?
        get() = findViewById<MaterialTextView>(R.id.titleTextView).text
        set(value) {
            findViewById<MaterialTextView>(R.id.titleTextView).text = value
        }

    fun setImageResource(resId: Int) {
        findViewById<AppCompatImageButton>(R.id.imageButton).setImageResource(resId)
    }
}
