package app.quanonex.church.common.extension.widget

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout

/**
 * Makes sure the correct icon tint is applied to the end icon.
 */
fun TextInputLayout.setEndIconDrawable(drawable: Int, tint: Int) {
    // The tint is cleared before the drawable swap and set again after it, so the new icon takes
    // the given tint.
    setEndIconTintList(null)
    setEndIconDrawable(drawable)
    setEndIconTintList(ContextCompat.getColorStateList(context, tint))
}
