package app.quanonex.church.common.extension.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The Context forms of the View resource helpers in ViewUtil (activities call them on themselves).
 */
fun Context.color(resId: Int): Int = ContextCompat.getColor(this, resId)

fun Context.colorStateList(resId: Int): ColorStateList? = ContextCompat.getColorStateList(this, resId)

fun Context.dimen(resId: Int): Int = resources.getDimensionPixelOffset(resId)

fun Context.drawable(resId: Int): Drawable? = ContextCompat.getDrawable(this, resId)

fun Context.dp(value: Float): Float = resources.dp(value)

fun Context.dp(value: Int): Int = resources.dp(value)
