/*
 * Circular-reveal search bar that inflates view_search into itself and wires its close and clear
 * buttons. determineAnimationCenter must run, and a layout pass must complete, before show or hide
 * animate from the right point, because both use animationCenterX and animationCenterY, which stay
 * 0 until then. show makes the view visible and, once the reveal ends, focuses the edit text with
 * the keyboard. hide, also triggered by the close button, shrinks the circle and then empties the
 * text, drops focus and keyboard, and sets GONE.
 */
package app.quanonex.church.common.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.clearFocusAndHideKeyboard
import app.quanonex.church.common.extension.android.dimen
import app.quanonex.church.common.extension.android.locationOnScreen as pointOnScreen
import app.quanonex.church.common.extension.android.viewTreeObserver
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.extension.android.animation.addOnAnimationEndListener
import app.quanonex.church.common.extension.android.animation.addOnAnimationStartListener
import kotlin.math.hypot

@Suppress("LeakingThis")
class SearchView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * The getter returns the wrapper that the setter installs, not the lambda that was passed in.
     * Assigning null still installs a wrapper, so the clear button keeps showing only while the
     * text is non-empty.
     */
    var onTextChangedListener: ((s: String) -> Unit)?
        get() = findViewById<BetterEditText>(R.id.searchEditText).onTextChangedListener
        set(value) {
            findViewById<BetterEditText>(R.id.searchEditText).onTextChangedListener = { s ->
                findViewById<View>(R.id.clearSearchButton).visibility = if (s.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                value?.invoke(s)
            }
        }

    var text: String
        get() = findViewById<BetterEditText>(R.id.searchEditText).text.toString()
        set(value) {
            findViewById<BetterEditText>(R.id.searchEditText).setText(value)
        }

    /**
     * When the close button is tapped, this is invoked before hide starts, and hide runs whether
     * or not it is set.
     */
    var onCloseButtonClicked: (() -> Unit)? = null

    /**
     * Reveal-circle center passed to createCircularReveal by show and hide.
     */
    var animationCenterX = 0
    var animationCenterY = 0

    init {
        addSubview(R.layout.view_search)

        findViewById<AppCompatImageButton>(R.id.closeSearchButton).setOnClickListener {
            onCloseButtonClick()
        }

        findViewById<AppCompatImageButton>(R.id.clearSearchButton).setOnClickListener {
            findViewById<BetterEditText>(R.id.searchEditText).setText("")
        }
    }

    /**
     * Recomputes on every global layout until the menu item view exists and has a screen location,
     * since before layout it can be missing. Example: an item at screen x 300 with width 48 gives
     * X 324, and a 56px toolbar height gives Y 28.
     */
    fun determineAnimationCenter(activity: Activity, searchMenuItemViewId: Int) {
        activity.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val view = activity.findViewById<View>(searchMenuItemViewId)
                if (view != null) {
                    val location = view.pointOnScreen
                    if (location != null) {
                        animationCenterX = location.x + (view.width / 2)
                        animationCenterY = dimen(R.dimen.toolbar_height) / 2

                        viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                }
            }
        })
    }

    /**
     * The diagonal is the largest distance within the view, so a circle of that radius covers the
     * whole view; for 1080x168 it is about 1093. Before layout the width and height are 0, which
     * gives a zero radius.
     */
    fun hide() {
        // get the start radius for the clipping circle
        val finalRadius = hypot(width.toDouble(), height.toDouble()).toFloat()

        // create the animator for this view (the end radius is zero)
        val anim = ViewAnimationUtils.createCircularReveal(this, animationCenterX, animationCenterY, finalRadius, 0f)
        // Clearing the text and setting GONE wait for the end, so the content stays visible while
        // the circle shrinks.
        anim.addOnAnimationEndListener {
            findViewById<BetterEditText>(R.id.searchEditText).setText("")
            findViewById<BetterEditText>(R.id.searchEditText).clearFocusAndHideKeyboard()
            visibility = View.GONE
        }.start()
    }

    fun show() {
        // get the final radius for the clipping circle
        val finalRadius = hypot(width.toDouble(), height.toDouble()).toFloat()

        // create the animator for this view (the start radius is zero)
        val anim = ViewAnimationUtils.createCircularReveal(this, animationCenterX, animationCenterY, 0f, finalRadius)
        // Visibility is set at the start because the view may be GONE after hide and the reveal
        // grows from radius 0. Keyboard focus waits for the end of the animation.
        anim.addOnAnimationStartListener {
            visibility = View.VISIBLE
        }.addOnAnimationEndListener {
            findViewById<BetterEditText>(R.id.searchEditText).requestFocusAndShowKeyboard()
        }.start()
    }

    private fun onCloseButtonClick() {
        onCloseButtonClicked?.invoke()
        hide()
    }

}
