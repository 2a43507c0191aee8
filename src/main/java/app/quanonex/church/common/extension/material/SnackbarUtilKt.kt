/*
 * Chainable Snackbar styling helpers that find the message text view and action button inside the
 * snackbar's view by id, then set font, color, all-caps or line limit and return the same
 * snackbar.
 */
package app.quanonex.church.common.extension.material

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.quanonex.church.R
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar

/**
 * If no view has this id, the null result fails the cast to Button and throws.
 */
private fun Snackbar.getButton(): Button {
    return this.view.findViewById<View>(R.id.snackbar_action) as Button
}

private fun Snackbar.getTextView(): TextView {
    return this.view.findViewById<View>(R.id.snackbar_text) as TextView
}

/**
 * The id is a font resource, and the same typeface goes on both the text and the button.
 */
fun Snackbar.setFont(id: Int): Snackbar {
    val typeface = ResourcesCompat.getFont(this.context, id)
    this.getTextView().typeface = typeface
    this.getButton().typeface = typeface
    return this
}

/**
 * The id is a color resource, resolved once for each view.
 */
fun Snackbar.setTintColor(id: Int): Snackbar {
    this.getTextView().setTextColor(ContextCompat.getColor(this.context, id))
    this.getButton().setTextColor(ContextCompat.getColor(this.context, id))
    return this
}

fun Snackbar.setIsAllCaps(value: Boolean): Snackbar {
    this.getButton().isAllCaps = value
    return this
}

fun Snackbar.setMaxLines(lines: Int): Snackbar {
    this.getTextView().maxLines = lines
    return this
}
