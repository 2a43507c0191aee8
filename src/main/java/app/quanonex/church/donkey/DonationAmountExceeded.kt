/*
 * An error whose localized message is the donation maximum-amount text, with 7500 formatted as
 * currency as its argument.
 */
package app.quanonex.church.donkey

import android.content.Context
import app.quanonex.church.R
import app.quanonex.church.common.extension.core.formatAsCurrency

class DonationAmountExceeded : DonkeyException() {
    override fun localizedMessage(context: Context): String {
        return context.getString(
            R.string.donation_maximum_amount_error_text,
            7500f.formatAsCurrency()
        )
    }
}
