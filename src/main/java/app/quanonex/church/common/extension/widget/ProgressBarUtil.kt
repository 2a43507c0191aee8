/*
 * Animates a ProgressBar's progress from start to end over the given duration in milliseconds.
 */
package app.quanonex.church.common.extension.widget

import android.animation.ValueAnimator
import android.widget.ProgressBar

fun ProgressBar.setProgressAnimated(start: Int, end: Int, duration: Long) {
    ValueAnimator.ofInt(start, end).apply {
        this.duration = duration
        // Each frame writes the interpolated Int value into progress.
        addUpdateListener {
            progress = it.animatedValue as Int
        }
    }.start()
}
