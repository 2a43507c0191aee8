package app.quanonex.church.donkey

import android.content.Context

/**
 * Each subclass builds its message from a Context, so the text can come from localized resources.
 * A subclass may pass the exception that caused it.
 */
sealed class DonkeyException(cause: Throwable? = null) : Exception(cause) {
    abstract fun localizedMessage(context: Context): String
}
