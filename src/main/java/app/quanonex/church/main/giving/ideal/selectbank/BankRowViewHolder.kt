/*
 * Binds one bank row, showing the bank's name and ticking its checkbox when the caller reports
 * that bank as selected.
 */
package app.quanonex.church.main.giving.ideal.selectbank

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Bank

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textview.MaterialTextView

class BankRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    /**
     * Both views are looked up on each call, so a recycled row can be rebound with another bank.
     */
    fun updateWith(bank: Bank, isSelected: Boolean) {
        containerView.findViewById<MaterialTextView>(R.id.bankNameTextView).text = bank.name
        containerView.findViewById<MaterialCheckBox>(R.id.bankCheckBox).isChecked = isSelected
    }
}
