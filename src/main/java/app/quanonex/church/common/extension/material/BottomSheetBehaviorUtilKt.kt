/*
 * Wraps a slide-only lambda in a BottomSheetBehavior callback and registers it, so the lambda gets
 * the sheet view and offset on each slide while state changes are ignored.
 */
package app.quanonex.church.common.extension.material

import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior

fun <T : ViewGroup?> BottomSheetBehavior<T>.setOnSlideListener(onSlideListener: (view: View, slideOffset: Float) -> Unit) {
    val callback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Only slide events are forwarded
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            onSlideListener.invoke(bottomSheet, slideOffset)
        }
    }

    // This adds a callback rather than replacing one, so each call registers another listener.
    addBottomSheetCallback(callback)
}
