/*
 * Builds the post text for a giving action: for charities, a localised sentence listing every
 * charity name separated by commas; otherwise the fundraiser's message, or null without one.
 */
@file:JvmName("GivingActionKt")

package app.quanonex.church.main.giving.selectaction

import android.content.res.Resources

import app.quanonex.church.R
import app.quanonex.church.model.postMessage

fun GivingAction.postMessage(
    resources: Resources
) = when (type) {
    GivingActionType.CHARITIES -> resources.getString(
        R.string.charities_this_week,
        charities.joinToString { it.getName(resources) }
    )

    else -> {
        fundraiser?.postMessage
    }
}
