package app.quanonex.church.common.extension.material

import android.content.res.ColorStateList
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The value is a color, not a resource id. Setting null clears the tint. The getter reports only
 * the tint list's default color.
 */
var FloatingActionButton.backgroundTint: Int?
    get() = backgroundTintList?.defaultColor

    set(value) {
        backgroundTintList = value?.let { ColorStateList.valueOf(value) }
    }
