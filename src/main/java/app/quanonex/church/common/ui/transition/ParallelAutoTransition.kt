package app.quanonex.church.common.ui.transition

import androidx.transition.AutoTransition
import androidx.transition.TransitionSet

/**
 * Identical to AutoTransition, except that the child Transitions run in parallel instead
 * of sequentially.
 */
class ParallelAutoTransition : AutoTransition() {

    init {
        // This init runs after AutoTransition's constructor, so it replaces that sequential
        // ordering.
        setOrdering(TransitionSet.ORDERING_TOGETHER)
    }

}
