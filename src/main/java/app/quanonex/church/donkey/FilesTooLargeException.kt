/*
 * An exception for oversized files in the plural, whose localized message is a fixed string
 * resource.
 */
package app.quanonex.church.donkey

import android.content.Context
import app.quanonex.church.R

class FilesTooLargeException : DonkeyException(null) {

    override fun localizedMessage(context: Context): String {
        return context.getString(R.string.files_too_large_message)
    }
}
