package app.quanonex.church.common.extension.material

import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Setting null clears the tint. The getter reports only the tint list's default color.
 */
var FloatingActionButton.backgroundTint: Int?
    get() = backgroundTintList?.defaultColor

    set(value) {
        backgroundTintList = value?.let { ContextCompat.getColorStateList(context, value) }
    }
