/*
 * Groups a single bounds-change transition in a set whose children run one after another.
 */
package app.quanonex.church.common.ui.transition

import androidx.transition.ChangeBounds
import androidx.transition.TransitionSet

class ChangeBoundsTransition : TransitionSet() {

    init {
        setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
        addTransition(ChangeBounds())
    }

}
