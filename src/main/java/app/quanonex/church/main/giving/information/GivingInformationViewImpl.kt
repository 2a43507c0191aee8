/*
 * Activity that shows a list of explanation rows for the giving flow. In `onCreate` it reads the
 * information type, fundraiser, denomination and transaction costs from its data source and builds
 * a `givingInfoItems` list for that type. It then diffs that list against `previousGivingInfoItem`
 * to refresh a `BetterRecyclerView`. The recycler calls back into this class for the row count,
 * stable ids, view types and binding. Back presses and the toolbar home button go to the delegate,
 * which closes the activity through `navigateBack`.
 */
package app.quanonex.church.main.giving.information

import android.view.MenuItem
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.datetime.toGivingDirectDebitDateStyleString
import app.quanonex.church.common.ui.recyclerview.BetterDiffCallback
import app.quanonex.church.common.ui.recyclerview.BetterRecyclerView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.hasSupportForDirectDebit
import app.quanonex.church.model.wordUsedForChurch

class GivingInformationViewImpl : DonkeyBaseActivity(R.layout.view_giving_information), GivingInformationView, BetterRecyclerView.DataSource, BetterRecyclerView.Delegate {

    // Properties
    override lateinit var dataSource: GivingInformationView.DataSource
    /**
     * Both `lateinit` properties are assigned by the controller's initialiser. Reading either one
     * before that throws `UninitializedPropertyAccessException`.
     */
    override lateinit var delegate: GivingInformationView.Delegate
    private var previousGivingInfoItem = listOf<GivingInfoItem>()
    /**
     * Both lists start empty, so the first `updateUI` diffs from an empty list and every row
     * counts as inserted.
     */
    private var givingInfoItems = listOf<GivingInfoItem>().also { previousGivingInfoItem = it }

    /**
     * These getters call the data source on every access, so they reflect the controller's current
     * values.
     */
    private val denomination get() = dataSource.denomination()
    private val givingInformationType get() = dataSource.givingInformationType()
    private val fundraiser get() = dataSource.fundraiser()
    private val nextDirectDebitDate get() = fundraiser?.nextDirectDebitDate
    private val transactionCosts get() = dataSource.transactionCosts()
    private val transactionCostsAsCurrency get() = transactionCosts.formatAsCurrency()
    private val wordUsedForChurch get() = denomination.wordUsedForChurch(context = this)
    /**
     * With no fundraiser this is false, which counts as having no direct debit support.
     */
    private val hasSupportForDirectDebit get() = fundraiser?.hasSupportForDirectDebit ?: false

    /**
     * The default activity finish is bypassed here, so closing goes through the delegate and ends
     * with the pop transition.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }


    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(navigationIconResId = R.drawable.ic_arrow_back, title = getString(R.string.information))

        // The recycler is connected before the items are built, and it is filled by the `updateUI`
        // call at the end.
        findViewById<BetterRecyclerView>(R.id.givingInformationRecyclerView).apply {
            dataSource = this@GivingInformationViewImpl
            delegate = this@GivingInformationViewImpl
        }

        // The formatted nextDirectDebit string
        //
        val formattedNextDirectDebitDate = nextDirectDebitDate
            ?.toLocalDate()
            ?.toGivingDirectDebitDateStyleString()

        // Populate the givingInfoItems
        //
        givingInfoItems = when (givingInformationType) {

            /**
             * The user wants to transfer money from his or her bank account to the wallet
             */
            GivingInformationView.GivingInformationType.UPDATE_BALANCE -> {
                mutableListOf<GivingInfoItem>().apply {
                    add(GivingInfoItem(
                        title = getString(R.string.wallet_add_money),
                        description = getString(R.string.wallet_add_money_explanation)
                    ))
                    // The formatted cost string is passed twice because the explanation string
                    // takes two format arguments.
                    add(GivingInfoItem(
                        title = getString(R.string.transaction_costs),
                        description = getString(R.string.transaction_costs_explanation, transactionCostsAsCurrency, transactionCostsAsCurrency)
                    ))
                }
            }

            /**
             * The user wants to donate directly to the fundraiser using iDeal
             */
            GivingInformationView.GivingInformationType.DONATE_TO_FUNDRAISER_WITH_IDEAL -> {
                mutableListOf<GivingInfoItem>().apply {
                    add(GivingInfoItem(
                        title = getString(R.string.transaction_costs),
                        description = getString(R.string.transaction_costs_explanation, transactionCostsAsCurrency, transactionCostsAsCurrency)
                    ))
                    // The row explaining why there is no monthly option appears only when the
                    // fundraiser lacks direct debit support, or when there is no fundraiser.
                    if (!hasSupportForDirectDebit) add(GivingInfoItem(
                        title = getString(R.string.why_not_option_monthly_header),
                        description = getString(R.string.why_not_option_monthly_body)
                    ))
                }
            }

            /**
             * The user wants to donate directly to the fundraiser using a recurring donation
             */
            GivingInformationView.GivingInformationType.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT -> {
                mutableListOf<GivingInfoItem>().apply {
                    add(GivingInfoItem(
                        title = getString(R.string.recurring_donation_info_1_header),
                        description = getString(R.string.recurring_donation_info_1_body, wordUsedForChurch)
                    ))
                    // The date appears in the description and is also highlighted. When there is
                    // no fundraiser or no next date, the highlight is null and the row shows no
                    // highlight.
                    add(GivingInfoItem(
                        title = getString(R.string.recurring_donation_info_2_header),
                        description = getString(R.string.recurring_donation_info_2_body, wordUsedForChurch, formattedNextDirectDebitDate),
                        partOfDescriptionToHighlight = formattedNextDirectDebitDate
                    ))
                    // `wordUsedForChurch` fills both format arguments.
                    add(GivingInfoItem(
                        title = getString(R.string.recurring_donation_info_3_header),
                        description = getString(R.string.recurring_donation_info_3_body, wordUsedForChurch, wordUsedForChurch)
                    ))
                }
            }

            // If no matching type is found then show nothing
            //
            else -> emptyList()
        }

        // Update the UI
        //
        updateUI(animated = false)
    }

    /**
     * The home button is routed to the delegate, and the call still falls through to `super`,
     * whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) delegate.onBackButtonClicked()
        return super.onOptionsItemSelected(item)
    }

    override fun navigateBack() {
        // Closes the activity using `PopActivityTransition`. Reached through the controller's
        // `onBackButtonClicked`.
        finish(transition = PopActivityTransition)
    }

    // UI Methods

    override fun updateUI(animated: Boolean) {

        // Animate our view if wanted
        if (animated) beginDelayedTransition(transition = ParallelAutoTransition())

        // Update the items
        findViewById<BetterRecyclerView>(R.id.givingInformationRecyclerView).apply {
            // The diff runs from the last shown list to the current one. `previousGivingInfoItem`
            // is updated afterwards so the next call diffs from what is on screen now.
            notifyDataSetChanged(diffCallback = DiffCallback(oldList = previousGivingInfoItem, newList = givingInfoItems))
        }

        // Update the previous items
        previousGivingInfoItem = givingInfoItems
    }

    // BetterRecyclerView Data Source

    override fun numberOfRows(betterRecyclerView: BetterRecyclerView): Int {
        return givingInfoItems.size
    }

    override fun stableIdForRow(betterRecyclerView: BetterRecyclerView, position: Int): Long {
        // The id comes from the data class hash of title, description and highlight, so equal
        // items get equal ids. A position outside the list gives 0.
        return (givingInfoItems.getOrNull(position)?.hashCode() ?: 0).toLong()
    }

    override fun viewHolderForItemView(betterRecyclerView: BetterRecyclerView, itemView: View, viewType: Int): GivingInformationRowViewHolder {
        // Every row uses this one holder type, which makes the cast in
        // `prepareViewHolderForDisplay` hold.
        return GivingInformationRowViewHolder(containerView = itemView)
    }

    override fun viewTypeForRow(betterRecyclerView: BetterRecyclerView, position: Int): Int {
        // All rows share a single view type, which is the row layout id.
        return R.layout.row_giving_information
    }

    override fun prepareViewHolderForDisplay(betterRecyclerView: BetterRecyclerView, viewHolder: BetterViewHolder, position: Int) {
        // A position outside the list leaves the holder unbound.
        val givingInfoItem = givingInfoItems.getOrNull(index = position) ?: return
        (viewHolder as GivingInformationRowViewHolder).updateWith(givingInfoItem)
    }

    // BetterRecyclerView Diff Callback

    class DiffCallback(
        oldList: List<GivingInfoItem>,
        newList: List<GivingInfoItem>
    ) : BetterDiffCallback<GivingInfoItem>(oldList, newList) {

        /**
         * Rows match when their titles are equal. Two out-of-range positions give null titles,
         * which also match. Rebuilding the same type therefore produces titles that all match
         * their earlier rows.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

            val oldItem = oldList.getOrNull(oldItemPosition)
            val newItem = newList.getOrNull(newItemPosition)

            return oldItem?.title == newItem?.title

        }

        /**
         * Returns true for every pair, so only the title check above decides how rows are matched.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return true
        }

    }



}
