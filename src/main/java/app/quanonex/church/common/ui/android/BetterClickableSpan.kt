package app.quanonex.church.common.ui.android

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable span that calls [onClick] and is drawn without an underline.
 */
class BetterClickableSpan(private val onClick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        onClick.invoke()
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
