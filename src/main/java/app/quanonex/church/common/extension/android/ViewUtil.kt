/*
 * Extension helpers for Android views: they look up resources through the view's context, edit
 * margins, padding and layout size, read geometry, move focus and the soft keyboard, and start
 * activities. Each single-side margin setter reads the other three current margins and passes all
 * four to setMargin, which writes them only when the layout params support margins. The focus
 * helper climbs the ancestors list to choose where focus moves before the keyboard is hidden.
 */
package app.quanonex.church.common.extension.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.marginBottom
import androidx.core.view.marginEnd
import androidx.core.view.marginStart
import androidx.core.view.marginTop
import app.quanonex.church.common.ui.transition.BasicActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import kotlin.reflect.KClass

fun View.drawable(resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

fun View.setMarginBottom(bottom: Int) = setMargin(marginStart, marginTop, marginEnd, bottom)

fun View.setMarginEnd(end: Int) = setMargin(marginStart, marginTop, end, marginBottom)

fun View.setMarginStart(start: Int) = setMargin(start, marginTop, marginEnd, marginBottom)

fun View.setMarginTop(top: Int) = setMargin(marginStart, top, marginEnd, marginBottom)

/**
 * The nine listener arguments are dropped, so function runs after every layout change without
 * knowing the old or new bounds.
 */
fun View.addOnLayoutChangeObserver(function: () -> Unit) {
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> function() }
}

/**
 * The chooser is started only when the original intent resolves to some activity; otherwise
 * nothing happens and no error is raised.
 */
fun View.chooseActivityIfPossible(intent: Intent, title: String?) {
    val chooser = Intent.createChooser(intent, title)
    if (intent.resolveActivity(context.packageManager) != null) startActivity(chooser)
}

/**
 * Focus is cleared first, then given to the outermost ancestor focusable in touch mode. If no such
 * ancestor exists, only clearFocus applies. The keyboard is hidden last.
 */
fun View.clearFocusAndHideKeyboard() {
    clearFocus()
    mostDistantFocusableAncestor?.requestFocus()
    hideKeyboard()
}

fun View.color(resId: Int): Int = ContextCompat.getColor(context, resId)

fun View.colorStateList(resId: Int): ColorStateList? = ContextCompat.getColorStateList(context, resId)

/**
 * getDimensionPixelOffset truncates the scaled value to an int, so 10.7px becomes 10.
 */
fun View.dimen(resId: Int) = resources.getDimensionPixelOffset(resId)

fun View.dp(value: Float) = resources.dp(value)

fun View.dp(value: Int) = resources.dp(value)

fun View.font(resId: Int): Typeface? = ResourcesCompat.getFont(context, resId)

/**
 * Throws if the context yields no Activity.
 */
val View.activity: Activity
    get() = context.activity!!

// Parent first, then its ancestors up to the root.
val View.ancestors: List<View>
    get() = (this.parent as? View)?.let { listOf(it) + it.ancestors } ?: emptyList()

/**
 * Reads null unless the background is a ColorDrawable. Setting null removes the background
 * entirely.
 */
var View.backgroundColor: Int?
    get() = (background as? ColorDrawable)?.color
    set(value) {
        background = value?.let { ColorDrawable(it) }
    }

/**
 * Uses x and y, which include translation, in the parent's coordinates. For example, x=10 and
 * width=100 give center.x=60; setting center.x=60 puts x back to 10.
 */
var View.center: PointF
    get() = PointF(x + width / 2f, y + height / 2f)
    set(value) {
        x = value.x - width / 2f
        y = value.y - height / 2f
    }

var View.constraintLayoutParams: ConstraintLayout.LayoutParams?
    get() = layoutParams as? ConstraintLayout.LayoutParams
    set(value) {
        layoutParams = value
    }

val View.hitRect: Rect
    get() = Rect().also { getHitRect(it) }

/**
 * Requires non-null layoutParams. The params are reassigned so the view lays out again with the
 * new size.
 */
var View.layoutHeight: Int
    get() = layoutParams.height
    set(value) {
        layoutParams = layoutParams.apply { height = value }
    }

var View.layoutWidth: Int
    get() = layoutParams.width
    set(value) {
        layoutParams = layoutParams.apply { width = value }
    }

val View.locationOnScreen: Point
    get() = IntArray(2).apply { getLocationOnScreen(this) }.let { Point(it[0], it[1]) }

var View.marginParams: MarginLayoutParams?
    get() = layoutParams as? MarginLayoutParams
    set(value) {
        layoutParams = value
    }

// The focusable-in-touch-mode ancestor closest to the root.
val View.mostDistantFocusableAncestor: View?
    get() = ancestors.lastOrNull { it.isFocusableInTouchMode }

/**
 * quantity both picks the plural form and fills the format argument, so quantity 3 picks the
 * "other" form and formats it with 3.
 */
fun View.getPluralString(resourceId: Int, quantity: Int): String = resources.getQuantityString(resourceId, quantity, quantity)

/**
 * The boolean from getGlobalVisibleRect is dropped, so a rect is returned whether or not any part
 * is visible.
 */
val View.rectOnScreen: Rect
    get() = Rect().apply { getGlobalVisibleRect(this) }

val View.screenWidthInPixels: Int
    get() = context.screenWidthInPixels

val View.statusBarHeight: Int
    get() = activity.statusBarHeight

fun View.getString(resourceId: Int, vararg parameters: Any): String = resources.getString(resourceId, *parameters)

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * The action is only posted while the view is attached. When detached, it is dropped rather than
 * queued.
 */
fun View.onUiThread(action: () -> Unit) {
    if (isAttachedToWindow) post { action() }
}

fun View.overridePendingTransition(transition: BasicActivityTransition) {
    activity.overridePendingTransition(transition.enterAnimationRes, transition.exitAnimationRes)
}

fun View.requestFocusAndShowKeyboard() {
    requestFocus()
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.setMargin(margin: Int) = setMargin(margin, margin, margin, margin)

/**
 * Layout params without margin support make this a silent no-op.
 */
fun View.setMargin(start: Int, top: Int, end: Int, bottom: Int) {
    val params = when (layoutParams) {
        is MarginLayoutParams -> layoutParams as MarginLayoutParams
        is ConstraintLayout.LayoutParams -> layoutParams as ConstraintLayout.LayoutParams
        else -> return
    }
    params.marginStart = start
    params.topMargin = top
    params.marginEnd = end
    params.bottomMargin = bottom
    // Reassigning the params makes the view lay out with the new margins.
    layoutParams = params
}

fun View.setMarginHorizontal(margin: Int) = setMargin(margin, marginTop, margin, marginBottom)

/**
 * These use left and right padding, so end here sets the right padding.
 */
fun View.setPaddingBottom(bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)

fun View.setPaddingEnd(end: Int) = setPadding(paddingLeft, paddingTop, end, paddingBottom)

fun View.setPaddingTop(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

fun View.startActivity(intent: Intent) = context.startActivity(intent)

/**
 * Delegates to the Activity extension from the view's activity, with no flags and
 * PushActivityTransition by default.
 */
inline fun <reified A : Activity> View.startActivity(
    activityClass: KClass<A>,
    flags: Int = 0,
    transition: BasicActivityTransition = PushActivityTransition
) = activity.startActivity(activityClass, flags, transition)
