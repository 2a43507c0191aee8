/*
 * Converts dp and sp to pixels using display metrics. The Int overloads truncate, e.g. dp(3) at
 * density 1.5 gives 4.5 and returns 4.
 */
package app.quanonex.church.common.extension.android

import android.content.res.Resources
import android.util.TypedValue

fun Resources.dp(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics)
}

fun Resources.dp(value: Int): Int {
    return dp(value.toFloat()).toInt()
}

fun Resources.dpToPx(value: Float): Int {
    // Scales by densityDpi over 160, e.g. 10 at 480 dpi gives 30.
    return (value * (displayMetrics.densityDpi / 160f)).toInt()
}

fun Resources.sp(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, displayMetrics)
}

fun Resources.sp(value: Int): Int {
    return sp(value.toFloat()).toInt()
}
