package app.quanonex.church.common.extension.android

import androidx.core.view.doOnLayout as doOnLayoutOfCore
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionManager
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.BasicActivityTransition
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.common.ui.transition.toTransaction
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

/**
 * Starts the activity with its parameters (JSON, read back with getParameters), the intent flags
 * the flag type stands for, and the transaction's transition instead of the default animation.
 */
fun <T : Any> Activity.startActivity(
    activityClass: KClass<T>,
    parameters: String?,
    intentFlagType: IntentFlagType? = null,
    transactionType: TransactionType? = null
) {
    val flags = when (intentFlagType) {
        IntentFlagType.CLEAR_TASK_CREATE_NEW_TASK -> Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        IntentFlagType.CLEAR_TOP -> Intent.FLAG_ACTIVITY_CLEAR_TOP
        null -> 0
    }
    startActivity(Intent(this, activityClass.java).putParameters(parameters).addFlags(flags))
    transactionType?.let { overridePendingTransition(it.toTransaction()) }
}

/**
 * The activity's content container (android.R.id.content), which holds the inflated layout.
 */
val Activity.contentView: ViewGroup
    get() = findViewById(android.R.id.content)

/**
 * The view tree observer of the activity's content view; once attached, views in the same window
 * share it.
 */
val Activity.viewTreeObserver: ViewTreeObserver
    get() = contentView.viewTreeObserver

/**
 * Runs action on the UI thread: at once when called there, otherwise posted to it.
 */
fun Activity.onUiThread(action: () -> Unit) = runOnUiThread(action)

/**
 * Hides the soft keyboard of the focused view (or of the content when nothing has focus).
 */
fun Activity.hideKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val windowToken = (currentFocus ?: contentView).windowToken
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Runs action once the content has been laid out: at once when it already is, otherwise after
 * the next layout.
 */
fun Activity.doOnLayout(action: (View) -> Unit) = contentView.doOnLayout(action)

/**
 * Runs action once the view has been laid out: at once when it already is, otherwise after the
 * next layout.
 */
fun View.doOnLayout(action: (View) -> Unit) = doOnLayoutOfCore { action(it) }

/**
 * Animates the changes of the next layout of the content.
 */
fun Activity.beginDelayedTransition(transition: Transition = AutoTransition()) =
    TransitionManager.beginDelayedTransition(contentView, transition)

/**
 * Ends the transitions running on the content, so a new one can start from the final state.
 */
fun Activity.endTransitions() = TransitionManager.endTransitions(contentView)

/**
 * Whether the content is laid out behind the status bar (the system bars stay visible).
 */
@Suppress("DEPRECATION")
var Activity.useFullscreen: Boolean
    get() = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0
    set(value) {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        val decorView = window.decorView
        decorView.systemUiVisibility = if (value) {
            decorView.systemUiVisibility or flags
        } else {
            decorView.systemUiVisibility and flags.inv()
        }
    }

/**
 * Whether the status bar draws dark icons, for a light status bar background.
 */
@Suppress("DEPRECATION")
var Activity.useTintForLightStatusBar: Boolean
    get() = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0
    set(value) {
        val decorView = window.decorView
        decorView.systemUiVisibility = if (value) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
