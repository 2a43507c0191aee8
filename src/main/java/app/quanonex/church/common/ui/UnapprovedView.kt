package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import com.google.android.material.textview.MaterialTextView

class UnapprovedView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    init {
        // Inflate before reading attributes so subtitleTextView exists.
        addSubview(R.layout.view_unapproved)

        attributeSet?.let { attrs ->
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.UnapprovedView, 0, 0)

            // When attributes are given, this overwrites the layout's subtitle only if the
            // attribute is set, because getText otherwise returns null.
            attributes.getText(0)?.let { subtitle ->
                findViewById<MaterialTextView>(R.id.subtitleTextView).text = subtitle
            }

            attributes.recycle()
        }
    }
}
