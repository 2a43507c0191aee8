/*
 * Binds one row of the IBAN bank list by writing the bank's code, taken from the getCode
 * extension, into the row's name text view.
 */
package app.quanonex.church.common.ui.iban

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Bank
import app.quanonex.church.model.getCode

import com.google.android.material.textview.MaterialTextView

class IbanBankRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    fun updateWith(bank: Bank) {
        containerView.findViewById<MaterialTextView>(R.id.ibanBankNameTextView).text = bank.getCode()
    }
}
