/*
 * Displays the bank list as an activity. It holds no state of its own. Each value is read from
 * dataSource whenever it is needed, and each user action is handed to delegate. Both are lateinit,
 * so they must be assigned before onCreate reads them, or Kotlin throws. EasyRecyclerView calls
 * back here for row counts, view holders, binding and taps. updateUI refreshes the list, the
 * spinners and the Continue button from the current data source values.
 */
package app.quanonex.church.main.giving.ideal.selectbank

import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.Bank

import com.google.android.material.floatingactionbutton.FloatingActionButton

class SelectBankViewImpl : DonkeyBaseActivity(R.layout.view_select_bank),
    SelectBankView,
    EasyRecyclerView.DataSource,
    EasyRecyclerView.Delegate {
    override lateinit var dataSource: SelectBankView.DataSource
    override lateinit var delegate: SelectBankView.Delegate

    /**
     * These getters cache nothing; every access asks the data source again.
     */
    private val banks: List<Bank>
        get() {
            return dataSource.banks()
        }

    private val canContinue: Boolean
        get() {
            return dataSource.canContinue()
        }

    private val isContinueWithTransactionFlow: Boolean
        get() {
            return dataSource.isContinueWithTransactionFlow()
        }

    private val isLoading: Boolean
        get() {
            return dataSource.isLoading()
        }

    private val isModal: Boolean
        get() {
            return dataSource.isModal()
        }

    private val isStartingTransaction: Boolean
        get() {
            return dataSource.isStartingTransaction()
        }

    private val selectedBank: Bank?
        get() {
            return dataSource.selectedBank()
        }

    override fun navigateBack() {
        // A modal screen closes with the modal pop transition, any other with the normal pop.
        val animation = if (isModal) {
            ModalPopActivityTransition
        } else {
            PopActivityTransition
        }
        finish(animation)
    }


    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return banks.size
    }

    override fun onBackPressed() {
        // super is not called, so the delegate decides whether to leave, for example staying put
        // while a transaction starts.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()
        val icon = if (isModal) {
            R.drawable.ic_close
        } else {
            R.drawable.ic_arrow_back
        }
        val title = getString(R.string.select_bank_title)
        initialiseToolbar(icon, title)
        findViewById<EasyRecyclerView>(R.id.banksRecyclerView).dataSource = this
        findViewById<EasyRecyclerView>(R.id.banksRecyclerView).delegate = this
        findViewById<FloatingActionButton>(R.id.continueButton).setOnClickListener {
            delegate.onContinueButtonClicked()
        }
        // The first draw happens without a transition.
        updateUI(animated = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRowSelected(
        view: EasyRecyclerView,
        holder: BetterViewHolder,
        path: IndexPath
    ) {
        // The row index is used directly as the position in the current bank list.
        val bank = banks[path.row]
        delegate.onBankSelected(bank)
    }

    override fun prepareViewHolderForDisplay(
        view: EasyRecyclerView,
        holder: BetterViewHolder,
        path: IndexPath
    ) {
        val bank = banks[path.row]
        // Selection is judged by equality, so an equal Bank object is marked even if it is another
        // instance.
        val isSelected = bank == this.selectedBank
        (holder as BankRowViewHolder).updateWith(bank, isSelected)
    }

    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        // The bank's hashCode is the row id; a row outside the list gets 0.
        return banks.getOrNull(indexPath.row)?.hashCode()?.toLong() ?: 0L
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            val transition = ParallelAutoTransition()
                .excludeTarget(findViewById<EasyRecyclerView>(R.id.banksRecyclerView), true)
            beginDelayedTransition(transition)
        }

        findViewById<EasyRecyclerView>(R.id.banksRecyclerView).notifyDataSetChanged()
        findViewById<ProgressBar>(R.id.selectBankActivityIndicator).visibility =
            if (isLoading) {
                View.VISIBLE
            } else {
                View.GONE
            }
        findViewById<FloatingActionButton>(R.id.continueButton).visibility =
            if (isContinueWithTransactionFlow) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Continue needs a chosen bank and no transaction in progress; with a bank chosen but a
        // transaction starting, it is disabled and its spinner shows.
        findViewById<FloatingActionButton>(R.id.continueButton).isEnabled = canContinue && !isStartingTransaction
        findViewById<ProgressBar>(R.id.selectBankContinueActivityIndicator).visibility = if (isStartingTransaction) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun viewHolderForItemView(
        recyclerView: EasyRecyclerView,
        itemView: View,
        viewType: Int
    ): BankRowViewHolder {
        // Every row uses the same holder type.
        return BankRowViewHolder(itemView)
    }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        // The row layout id also serves as the single view type.
        return R.layout.row_bank
    }
}
