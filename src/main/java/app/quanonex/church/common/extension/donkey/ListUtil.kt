package app.quanonex.church.common.extension.donkey

import app.quanonex.church.model.Group
import app.quanonex.church.model.isHome
import app.quanonex.church.model.isMyChurch

/**
 * Returns the home group, null if not present
 */
val List<Group>.homeGroup : Group?
    get() {
        // The first match in list order wins; an empty list or no match gives null.
        for (group in this) {
            if (group.isHome()) {
                return group
            }
        }

        return null
    }

/**
 * Returns the "My Church" group, null if not present
 */
val List<Group>.myChurchGroup : Group?
    get() {
        // Same rule as homeGroup.
        for (group in this) {
            if (group.isMyChurch()) {
                return group
            }
        }

        return null
    }
