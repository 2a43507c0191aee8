package app.quanonex.church.donkey

import android.content.Context

/**
 * Each subclass builds its message from a Context, so the text can come from localized resources.
 */
sealed class DonkeyException : Exception() {
    abstract fun localizedMessage(context: Context): String
}
