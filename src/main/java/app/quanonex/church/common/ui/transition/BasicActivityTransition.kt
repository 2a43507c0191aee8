package app.quanonex.church.common.ui.transition

import androidx.annotation.AnimRes
import app.quanonex.church.R

/**
 * The pair of animations played when one activity replaces another: enterAnimationRes for the
 * incoming activity, exitAnimationRes for the outgoing one (0 is no animation).
 */
open class BasicActivityTransition(
    @AnimRes val enterAnimationRes: Int,
    @AnimRes val exitAnimationRes: Int
)

/**
 * Forward navigation: the new page slides in from the end while the old one moves back.
 */
object PushActivityTransition : BasicActivityTransition(R.anim.push_enter, R.anim.push_exit)

/**
 * Back navigation: the reverse of PushActivityTransition.
 */
object PopActivityTransition : BasicActivityTransition(R.anim.pop_enter, R.anim.pop_exit)

/**
 * A modal page slides up from the bottom over the page that stays.
 */
object ModalPushActivityTransition : BasicActivityTransition(R.anim.modal_push_enter, R.anim.stay)

/**
 * A modal page slides down and away, uncovering the page below.
 */
object ModalPopActivityTransition : BasicActivityTransition(R.anim.stay, R.anim.modal_pop_exit)

object FadeActivityTransition : BasicActivityTransition(android.R.anim.fade_in, android.R.anim.fade_out)

object NoActivityTransition : BasicActivityTransition(0, 0)
