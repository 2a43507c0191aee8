/*
 * Turns each PIN description type into its explanation text, read from the string resources of the
 * given context.
 */
package app.quanonex.church.model

import android.content.Context
import app.quanonex.church.R

/**
 * The explanation the PIN pages show for this type.
 */
fun PinDescriptionType.localised(context: Context): String = context.getString(
    when (this) {
        // The when has no else, so a new type won't compile until it gets a string here.
        PinDescriptionType.PROTECT_BALANCE -> R.string.pin_description_protect_balance
        PinDescriptionType.RECURRING -> R.string.pin_description_recurring
        PinDescriptionType.CREATE_SETTINGS -> R.string.pin_description_create_settings
        PinDescriptionType.CREATE_CHARITY_OR_FUNDRAISER -> R.string.pin_description_create_charity_or_fundraiser
    }
)
