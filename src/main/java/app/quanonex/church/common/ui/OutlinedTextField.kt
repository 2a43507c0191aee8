/*
 * A TextField variant whose only change is returning the outlined layout from layoutResourceId.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet

import app.quanonex.church.R

class OutlinedTextField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextField(context, attrs, defStyleAttr) {

    override val layoutResourceId
        get() = R.layout.text_field_outlined
}
