package app.quanonex.church.common.extension.android.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter

/**
 * Runs action when the animation starts. Returns the receiver, so calls can be chained.
 */
fun <T : Animator> T.addOnAnimationStartListener(action: (Animator) -> Unit): T {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator) = action(animation)
    })
    return this
}

/**
 * Runs action when the animation ends (also after a cancel). Returns the receiver, so calls can be
 * chained.
 */
fun <T : Animator> T.addOnAnimationEndListener(action: (Animator) -> Unit): T {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = action(animation)
    })
    return this
}

/**
 * Runs action when the transition ends. Returns the receiver, so it can be passed on directly.
 */
fun <T : Transition> T.addOnTransitionEndListener(action: (Transition) -> Unit): T {
    addListener(object : TransitionListenerAdapter() {
        override fun onTransitionEnd(transition: Transition) = action(transition)
    })
    return this
}

/**
 * An animator from the view's current alpha to alpha; not started.
 */
fun View.alphaAnimator(alpha: Float): ObjectAnimator =
    ObjectAnimator.ofFloat(this, View.ALPHA, this.alpha, alpha)

/**
 * Plays the animators together in the receiver. Returns the receiver, so calls can be chained.
 */
fun AnimatorSet.playParallel(vararg animators: Animator): AnimatorSet {
    playTogether(*animators)
    return this
}

/**
 * Sets the duration in milliseconds. Returns the receiver, so calls can be chained.
 */
fun <T : Animator> T.setDurationInMillis(durationInMillis: Long): T {
    setDuration(durationInMillis)
    return this
}
