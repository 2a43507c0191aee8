package app.quanonex.church.common.extension.android

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import app.quanonex.church.common.ui.transition.BasicActivityTransition
import kotlin.reflect.KClass

/**
 * Height of the system status bar in pixels, as the platform's status_bar_height dimension gives
 * it; 0 when the platform has none.
 */
val Activity.statusBarHeight: Int
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    get() {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

/**
 * Plays the transition's animations for the activity change that was just started or finished.
 */
fun Activity.overridePendingTransition(transition: BasicActivityTransition) {
    overridePendingTransition(transition.enterAnimationRes, transition.exitAnimationRes)
}

/**
 * Starts the activity with the given intent flags; a transition, when given, replaces the default
 * animation.
 */
fun <T : Any> Activity.startActivity(
    activityClass: KClass<T>,
    flags: Int = 0,
    transition: BasicActivityTransition? = null
) {
    startActivity(Intent(this, activityClass.java).addFlags(flags))
    transition?.let { overridePendingTransition(it) }
}
