package app.quanonex.church.common.extension.material

import c0.a_2
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Setting null clears the tint. The getter reports only the tint list's default color.
 */
var FloatingActionButton.backgroundTint: Int?
    get() = backgroundTintList?.defaultColor

    set(value) {
        backgroundTintList = value?.let { a_2.c(context, value) }
    }
