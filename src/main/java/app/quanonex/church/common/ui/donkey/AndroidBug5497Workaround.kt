package app.quanonex.church.common.ui.donkey

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * Works around Android issue 5497: in a full-screen activity, adjustResize does not resize the
 * content when the soft keyboard opens. The content's height is set to the visible height instead.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {

    companion object {
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }

    private val childOfContent: View =
        (activity.findViewById<FrameLayout>(android.R.id.content)).getChildAt(0)
    private var usableHeightPrevious = 0
    private val frameLayoutParams = childOfContent.layoutParams

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val usableHeightNow = computeUsableHeight()
        if (usableHeightNow != usableHeightPrevious) {
            val usableHeightSansKeyboard = childOfContent.rootView.height
            val heightDifference = usableHeightSansKeyboard - usableHeightNow
            frameLayoutParams.height = if (heightDifference > usableHeightSansKeyboard / 4) {
                // The keyboard is probably visible.
                usableHeightSansKeyboard - heightDifference
            } else {
                usableHeightSansKeyboard
            }
            childOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
        }
    }

    private fun computeUsableHeight(): Int {
        val r = Rect()
        childOfContent.getWindowVisibleDisplayFrame(r)
        return r.bottom
    }
}
