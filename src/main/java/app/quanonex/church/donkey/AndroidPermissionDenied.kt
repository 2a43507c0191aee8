/*
 * An error whose localized message is the permission-denied string resource.
 */
package app.quanonex.church.donkey

import android.content.Context
import app.quanonex.church.R

class AndroidPermissionDenied : DonkeyException(null) {
    override fun localizedMessage(context: Context): String {
        return context.getString(R.string.message_permission_denied)
    }
}
