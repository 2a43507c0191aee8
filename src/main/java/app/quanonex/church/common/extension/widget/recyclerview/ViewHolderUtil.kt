/*
 * Extensions that let a RecyclerView view holder reach its item view's context and resources, so
 * binding code can fetch strings, plurals, colors, drawables, dimensions, dp values and screen
 * width directly.
 */
package app.quanonex.church.common.extension.widget.recyclerview

import android.content.Context
import android.content.res.Resources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.screenWidthInPixels
import app.quanonex.church.common.extension.android.getString

val RecyclerView.ViewHolder.context: Context get() = itemView.context
val RecyclerView.ViewHolder.resources: Resources get() = itemView.resources
/**
 * getDimensionPixelOffset truncates the dimension to whole pixels, so 10.7px becomes 10.
 */
fun RecyclerView.ViewHolder.dimen(resId: Int): Int = resources.getDimensionPixelOffset(resId)
fun RecyclerView.ViewHolder.getString(resId: Int, vararg parameters: Any): String =
    itemView.getString(resId, *parameters)

/**
 * The quantity is passed twice, once to pick the plural form and once as the format argument, so
 * quantity 3 both selects the form and fills its placeholder with 3.
 */
fun RecyclerView.ViewHolder.getPluralString(resourceId: Int, quantity: Int): String =
    resources.getQuantityString(resourceId, quantity, quantity)

fun RecyclerView.ViewHolder.color(resId: Int) = ContextCompat.getColor(context, resId)

fun RecyclerView.ViewHolder.drawable(resId: Int) =
    ContextCompat.getDrawable(context, resId)

fun RecyclerView.ViewHolder.colorStateList(resId: Int) =
    ContextCompat.getColorStateList(context, resId)

fun RecyclerView.ViewHolder.dp(value: Float): Float = resources.dp(value)
fun RecyclerView.ViewHolder.dp(value: Int): Int = resources.dp(value)

val RecyclerView.ViewHolder.screenWidthInPixels: Int get() = itemView.context.screenWidthInPixels
