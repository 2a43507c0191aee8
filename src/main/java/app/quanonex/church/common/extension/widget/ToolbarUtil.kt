package app.quanonex.church.common.extension.widget

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import app.quanonex.church.common.extension.android.getString

/**
 * Set navigation icon with optional tint.
 * Also give it some content description for screen readers.
 */
fun Toolbar.setNavigationIcon(
    @DrawableRes iconRes: Int,
    @ColorInt tint: Int?,
    @StringRes contentDescription: Int
) {
    this.navigationIcon = ContextCompat.getDrawable(this.context, iconRes)
    // With a null tint, the icon keeps its own colors. The content description is what screen
    // readers announce.
    tint?.let { navigationIcon?.setTint(it) }
    this.navigationContentDescription = getString(contentDescription)
}
