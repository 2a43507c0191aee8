/*
 * Binds a ReceiptItem's key and value into the two text views of one list row.
 */
package app.quanonex.church.main.giving.moneytransfer

import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

import com.google.android.material.textview.MaterialTextView

class ReceiptItemRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    /**
     * Looks both views up by id on every call instead of caching them, so the row layout must
     * contain both ids.
     */
    fun updateWith(receiptItem: ReceiptItem) {
        containerView.findViewById<MaterialTextView>(R.id.receiptItemKeyTextView).text = receiptItem.key
        containerView.findViewById<MaterialTextView>(R.id.receiptItemValueTextView).text = receiptItem.value
    }
}
