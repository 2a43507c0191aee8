/*
 * Shows a count badge: it starts hidden, inflates its layout, and every new number rewrites the
 * label and decides visibility.
 */
package app.quanonex.church.common.ui.donkey

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import com.google.android.material.textview.MaterialTextView

class BadgeView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val textView: MaterialTextView
        get() = findViewById(R.id.badgeTextView)

    init {
        visibility = GONE
        addSubview(R.layout.badge_view)
    }

    var number: Int = -1
        set(value) {
            if (field == value) return
            field = value
            // Counts above 99 read "99+", so 150 shows "99+"; 0 or less hides it, and setting the
            // starting -1 again is a no-op.
            textView.text = if (number > 99) "99+" else number.toString()
            visibility = if (number > 0) VISIBLE else GONE
        }
}
