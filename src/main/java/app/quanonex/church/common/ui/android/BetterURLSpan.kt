package app.quanonex.church.common.ui.android

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * A URL span drawn without an underline.
 */
class BetterURLSpan(url: String?) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
