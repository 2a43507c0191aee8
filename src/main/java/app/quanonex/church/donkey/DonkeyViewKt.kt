/*
 * An extension on a nullable MessageButtonType that gives the localized button label, or returns
 * null for null or unmatched types.
 */
package app.quanonex.church.donkey

import android.content.Context
import app.quanonex.church.R

fun MessageButtonType?.action(context: Context): String? {

    return when (this) {
        MessageButtonType.SEND_AGAIN -> context.getString(R.string.send_again)
        MessageButtonType.OPEN_SETTINGS -> context.getString(R.string.open_settings)
        else -> null
    }
}
