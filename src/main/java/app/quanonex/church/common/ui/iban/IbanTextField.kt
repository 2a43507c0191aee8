/*
 * Combines a fixed country-code label, an IbanEditText for the rest of the IBAN, a hint label that
 * shows a template overlaid with the typed text, and a list of banks filtered by the typed bank
 * code. Every edit in the edit text refreshes the hint and the bank list, then reports the full
 * IBAN, country code included, to onTextChangedListener. Setting banks also refreshes the list,
 * and tapping a bank writes its code into the edit text after the two check digits.
 */
package app.quanonex.church.common.ui.iban

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.widget.setTextColor
import app.quanonex.church.common.ui.recyclerview.BetterDiffCallback
import app.quanonex.church.common.ui.recyclerview.BetterRecyclerView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Bank
import app.quanonex.church.model.getCode

import com.google.android.material.textview.MaterialTextView

class IbanTextField(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : ConstraintLayout(context, attrs, defStyleAttr), BetterRecyclerView.DataSource, BetterRecyclerView.Delegate {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null, 0)

    var onTextChangedListener: ((String) -> Unit)? = null

    /**
     * The last list handed to the recycler view, kept so that updateBanks can diff the old list
     * against the new one.
     */
    private var previousBanks = emptyList<Bank>()
    private var filteredBanks = emptyList<Bank>()
    var banks: List<Bank> = emptyList()
        set(value) {
            field = value
            updateBanks()
        }

    private val countryCode: String = "NL"
    private val dummyIBAN: String = "00 BANK 0000 0000 00"

    init {
        addSubview(R.layout.iban_text_field)

        findViewById<MaterialTextView>(R.id.ibanCountryCodeTextView).text = countryCode
        findViewById<MaterialTextView>(R.id.ibanHintTextView).text = dummyIBAN
        findViewById<BetterRecyclerView>(R.id.ibanBanksRecyclerView).dataSource = this
        findViewById<BetterRecyclerView>(R.id.ibanBanksRecyclerView).delegate = this
        // The typed text overwrites the first characters of the template, so typing "02 AB" shows
        // "02 ABNK 0000 0000 00"; the whole hint is then set grey and setTextColor is given the
        // typed text with white.
        findViewById<IbanEditText>(R.id.ibanEditText).onTextChangedListener = { ibanWithoutCountryCode ->
            findViewById<MaterialTextView>(R.id.ibanHintTextView).text =
                    dummyIBAN.replaceRange(0, ibanWithoutCountryCode.count(), ibanWithoutCountryCode)
            findViewById<MaterialTextView>(R.id.ibanHintTextView).setTextColor(color(R.color.grey_2))
            findViewById<MaterialTextView>(R.id.ibanHintTextView).setTextColor(arrayOf(ibanWithoutCountryCode), color(R.color.white))
            updateBanks()

            onTextChangedListener?.invoke(iban)
        }
    }

    private fun updateBanks() {
        val iban = iban
        val countryCodeAndCheckDigitsLength = 4
        // For "NL02AB" the sequence is "AB", so only banks whose code contains "AB" remain; up to
        // four characters the sequence is empty and every bank is kept.
        val sequence = if (iban.length > countryCodeAndCheckDigitsLength) iban.substring(countryCodeAndCheckDigitsLength, iban.length) else ""
        filteredBanks = if (sequence.isEmpty()) banks else banks.mapNotNull { bank ->
            if (bank.getCode().contains(sequence)) bank else null
        }
        findViewById<BetterRecyclerView>(R.id.ibanBanksRecyclerView).visibility =
                if (iban.count() in IntRange(4, 7)) View.VISIBLE else View.INVISIBLE
        findViewById<BetterRecyclerView>(R.id.ibanBanksRecyclerView).notifyDataSetChanged(DiffCallback(previousBanks, filteredBanks))

        findViewById<BetterRecyclerView>(R.id.ibanBanksRecyclerView).scrollToPosition(0)

        previousBanks = filteredBanks
    }

    // Focus the text field
    fun focus() {
        findViewById<IbanEditText>(R.id.ibanEditText).requestFocus()
    }

    var iban: String
        get() = countryCode + (findViewById<IbanEditText>(R.id.ibanEditText).text?.toString()?.replace(" ", "") ?: "")
        set(value) {
            // When the edit text's reformatting runs, leading letters such as a country code are
            // stripped from the value.
            findViewById<IbanEditText>(R.id.ibanEditText).setText(value)
        }

    // Banks data source

    override fun numberOfRows(recyclerView: BetterRecyclerView): Int {
        return filteredBanks.count()
    }

    override fun viewTypeForRow(recyclerView: BetterRecyclerView, position: Int): Int {
        return R.layout.row_iban_bank
    }

    override fun viewHolderForItemView(recyclerView: BetterRecyclerView, itemView: View, viewType: Int): IbanBankRowViewHolder {
        return IbanBankRowViewHolder(itemView)
    }

    override fun stableIdForRow(recyclerView: BetterRecyclerView, position: Int): Long {
        // Banks with the same hashCode share an id, and a position outside the filtered list maps
        // to 0.
        val bank = filteredBanks.getOrNull(position) ?: return 0
        return bank.hashCode().toLong()
    }

    override fun prepareViewHolderForReuse(view: BetterRecyclerView, holder: BetterViewHolder) {
        super<BetterRecyclerView.Delegate>.prepareViewHolderForReuse(view, holder)
    }

    override fun prepareViewHolderForDisplay(recyclerView: BetterRecyclerView, viewHolder: BetterViewHolder, position: Int) {
        val bank = filteredBanks.getOrNull(position) ?: return
        (viewHolder as IbanBankRowViewHolder).updateWith(bank)
    }

    override fun onRowSelected(recyclerView: BetterRecyclerView, viewHolder: BetterViewHolder, position: Int) {
        val bank = filteredBanks.getOrNull(position) ?: return
        // The first two characters are the check digits; the list is visible only once at least
        // two characters are typed, so subSequence(0, 2) can take them.
        val spannableString = SpannableStringBuilder((findViewById<IbanEditText>(R.id.ibanEditText).text?.subSequence(0, 2)?.toString() ?: "") + bank.getCode())
        findViewById<IbanEditText>(R.id.ibanEditText).setText(spannableString)
    }

    class DiffCallback(oldList: List<Bank>, newList: List<Bank>) : BetterDiffCallback<Bank>(oldList, newList)
    {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Rows are matched by BIC, and areContentsTheSame reports every matched pair as
            // unchanged in the diff.
            val codeOld = oldList.getOrNull(oldItemPosition)?.bic
            val codeNew = newList.getOrNull(newItemPosition)?.bic
            return codeOld == codeNew
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }
    }
}
