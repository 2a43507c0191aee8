/*
 * Holds one row's label and optional icon for the list adapter.
 */
package app.quanonex.church.common.ui.widget

import android.graphics.drawable.Drawable

data class SimpleListItem constructor(
    val name: String,
    val icon: Drawable?,
)
