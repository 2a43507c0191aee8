/*
 * Inflates layouts against a ViewGroup, starts delayed transitions, lists child and descendant
 * views, and runs a callback once after the next global layout. inflate and addSubview both get
 * their inflater from the group's context.
 */
package app.quanonex.church.common.extension.android

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.annotation.LayoutRes
import androidx.annotation.UiThread
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager

inline val ViewGroup.layoutInflater: LayoutInflater
    @UiThread
    get() = LayoutInflater.from(context)

@Suppress("UNCHECKED_CAST")
@UiThread
fun <T: View> ViewGroup.inflate(@LayoutRes layoutRes: Int, addAsSubview: Boolean = false): T {
    // Passing this as root gives the inflated view layout params from this group, and the
    // unchecked cast fails if the view is not a T. With addAsSubview true the group itself is
    // returned.
    return layoutInflater.inflate(layoutRes, this, addAsSubview) as T
}

/**
 * Calls TransitionManager.beginDelayedTransition() for this ViewGroup, so the changes made
 * right after this call are animated with the given transition.
 * */
inline fun ViewGroup.beginDelayedTransition(transition: Transition = AutoTransition()) {
    TransitionManager.beginDelayedTransition(this, transition)
}

inline fun ViewGroup.addSubview(@LayoutRes layoutRes: Int) = inflate<View>(layoutRes, true)

val ViewGroup.children: List<View>
    get() = (0 until childCount).map(::getChildAt)

val ViewGroup.descendants: List<View>
    get() = children.let { it + children.flatMap { child -> (child as? ViewGroup)?.descendants ?: emptyList() } }

/**
 * NOTE: Will be called upon the next layout pass.
 * */
inline fun ViewGroup.addViewTreeObserver(crossinline callback: () -> Unit) = viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing the listener first makes the callback run once, not on every later layout pass.
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        callback()
    }
})
