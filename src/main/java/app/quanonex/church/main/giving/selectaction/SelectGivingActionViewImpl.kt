/*
 * Shows a list of giving actions read from `dataSource` and hands every user event to `delegate`,
 * which decides what happens next. `onCreate` makes this activity the recycler view's data source
 * and delegate, then draws the first state. Each `updateUI` call re-reads loading, finish and list
 * state from `dataSource` and diffs the list against the previous snapshot. Fundraiser creation
 * runs as a child activity whose returned id goes to `delegate`. `navigateBack` returns the chosen
 * action as JSON and closes the screen.
 */
package app.quanonex.church.main.giving.selectaction

import android.annotation.SuppressLint
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.recyclerview.BetterDiffCallback
import app.quanonex.church.common.ui.recyclerview.BetterRecyclerView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.fundraiser.name.FundraiserNameViewImpl

@SuppressLint("NotifyDataSetChanged")
class SelectGivingActionViewImpl : DonkeyBaseActivity(R.layout.view_select_giving_action),
    SelectGivingActionView,
    BetterRecyclerView.DataSource,
    BetterRecyclerView.Delegate {

    companion object {
        /**
         * Result extra key holding the chosen `GivingAction` as Moshi JSON; the reader needs the
         * same adapter to decode it.
         */
        const val SELECTED_GIVING_ACTION = "selectedGivingAction"
    }

    /**
     * Both must be assigned before `onCreate` runs, because `onCreate` calls `updateUI`, which
     * reads `dataSource`; reading either too early throws.
     */
    override lateinit var dataSource: SelectGivingActionView.DataSource
    override lateinit var delegate: SelectGivingActionView.Delegate

    // Properties
    private var oldGivingActions: List<GivingAction> = emptyList()

    // Views
    private var finishMenuItem: MenuItem? = null

    /**
     * Registered as a property initializer so registration happens during construction, before the
     * activity starts, as the activity result API requires.
     */
    private val createOrEditFundraiserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            it.onFundraiserResult()
        }

    private fun ActivityResult.onFundraiserResult() {
        data?.let {
            // The result code is not checked: a result with no intent or no `fundraiserId` string
            // is dropped without calling `delegate`, and any result carrying the id is forwarded.
            val fundraiserId = it.getStringExtra("fundraiserId") ?: return
            delegate.onFundraiserCreated(fundraiserId)
        }
    }

    /**
     * Start the create fundraiser flow
     */
    override fun navigateToFundraiserNamePage() {
        // Launched through the registered launcher so the child's result comes back to
        // `onFundraiserResult`.
        val intent = Intent(this, FundraiserNameViewImpl::class.java)
        createOrEditFundraiserLauncher.launch(intent)
    }

    // Convenience Properties
    private val canFinish: Boolean get() = dataSource.canFinish()
    /**
     * Each read calls `dataSource` again, so `updateUI` may fetch the list several times in one
     * pass.
     */
    private val givingActions: List<GivingAction> get() = dataSource.givingActions()
    private val isLoading: Boolean get() = dataSource.isLoading()

    // BaseActivity
    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(
            R.drawable.ic_close,
            getString(R.string.select_giving_action)
        )
        findViewById<BetterRecyclerView>(R.id.selectGivingActionRecyclerView).dataSource = this
        findViewById<BetterRecyclerView>(R.id.selectGivingActionRecyclerView).delegate = this
        // The first draw is not animated, and the finish item is still null here because the menu
        // has not been created yet.
        updateUI(shouldAnimate = false)
    }

    override fun onBackPressed() {
        // Back does not close the screen directly; `delegate` decides, typically by calling
        // `navigateBack`.
        delegate.onBackButtonClicked()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_select_giving_action, menu)

        // Capture menu items
        finishMenuItem = menu.findItem(R.id.finishSelectGivingActionMenuItem)

        // Runs again now that `finishMenuItem` exists, so its enabled state matches `canFinish`.
        updateUI(shouldAnimate = false)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.finishSelectGivingActionMenuItem -> delegate.onFinishButtonClicked()
        }
        // Both handled items still fall through to `super`, whose return value is passed on.
        return super.onOptionsItemSelected(menuItem)
    }

    // SelectGivingActionView
    override fun navigateBack(actionType: GivingAction?) {
        // Setup result intent if action is selected - otherwise return without giving action
        actionType?.let { givingAction ->
            val intent = Intent().apply {
                putExtra(
                    SELECTED_GIVING_ACTION,
                    moshi.adapter(GivingAction::class.java).toJson(givingAction)
                )
            }
            // With a null action no result is set, so the caller receives the default canceled
            // result.
            setResult(RESULT_OK, intent)
        }

        finish(ModalPopActivityTransition)
    }

    // Updating
    override fun updateUI(shouldAnimate: Boolean) {
        // Optionally animate updates
        if (shouldAnimate) {
            // Must start before the visibility and data changes below so that they are captured in
            // the transition.
            beginDelayedTransition(ParallelAutoTransition())
        }

        // Update menu icon
        finishMenuItem?.isEnabled = canFinish

        // Update activity indicator
        findViewById<ProgressBar>(R.id.selectGivingActionActivityIndicator).visibility =
            if (isLoading) View.VISIBLE else View.GONE
        // The spinner and the list are never visible together: loading shows only the spinner.
        findViewById<BetterRecyclerView>(R.id.selectGivingActionRecyclerView).visibility =
            if (!isLoading) View.VISIBLE else View.GONE

        // Update table view data
        findViewById<BetterRecyclerView>(R.id.selectGivingActionRecyclerView).notifyDataSetChanged(
            DiffCallback(oldGivingActions, givingActions)
        )

        // Update selection
        findViewById<BetterRecyclerView>(R.id.selectGivingActionRecyclerView)
            .scrollToPosition(givingActions.indexOfFirst { it.isSelected })

        // Update old list for animating diff
        oldGivingActions = givingActions
    }

    // BetterRecyclerView | DataSource
    override fun numberOfRows(linearRecyclerView: BetterRecyclerView): Int {
        return givingActions.count()
    }

    override fun stableIdForRow(linearRecyclerView: BetterRecyclerView, rowIndex: Int): Long {
        // The action's hash code serves as its stable id, so actions with equal hashes share an
        // id; an out-of-range index gives 0.
        return givingActions.getOrNull(rowIndex)?.hashCode()?.toLong() ?: 0L
    }

    override fun viewTypeForRow(linearRecyclerView: BetterRecyclerView, rowIndex: Int): Int {
        // There is only one row type, and the layout id doubles as the view type, which
        // `viewHolderForItemView` ignores.
        return R.layout.row_select_giving_action
    }

    // BetterRecyclerView | Delegate
    override fun onRowSelected(
        linearRecyclerView: BetterRecyclerView,
        viewHolder: BetterViewHolder,
        rowIndex: Int
    ) {
        // Taps on rows past the end of the current list are ignored.
        val givingAction = givingActions.getOrNull(rowIndex) ?: return
        delegate.onGivingActionSelected(givingAction)
    }

    override fun viewHolderForItemView(
        linearRecyclerView: BetterRecyclerView,
        rowView: View,
        viewType: Int
    ): SelectGivingActionRowViewHolder {
        return SelectGivingActionRowViewHolder(rowView)
    }

    override fun prepareViewHolderForDisplay(
        linearRecyclerView: BetterRecyclerView,
        viewHolder: BetterViewHolder,
        rowIndex: Int
    ) {
        // `fileUrl` is passed as a function reference, so the row holder asks `dataSource` for
        // URLs itself.
        val givingAction = givingActions.getOrNull(rowIndex) ?: return
        (viewHolder as SelectGivingActionRowViewHolder).updateWith(
            givingAction,
            dataSource::fileUrl
        )
    }

    /**
     * Rows match on action type plus fundraiser id, and only `isSelected` counts as a content
     * change. Example: two actions of the same type with null fundraisers are the same item, and
     * toggling selection rebinds just that row.
     */
    class DiffCallback(
        oldList: List<GivingAction>,
        newList: List<GivingAction>
    ) : BetterDiffCallback<GivingAction>(oldList, newList) {
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldAction = oldList.getOrNull(oldItemPosition)
            val newAction = newList.getOrNull(newItemPosition)
            // Two missing positions compare as equal, since null equals null.
            return oldAction?.isSelected == newAction?.isSelected
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldAction = oldList.getOrNull(oldItemPosition)
            val newAction = newList.getOrNull(newItemPosition)
            return oldAction?.type == newAction?.type &&
                    oldAction?.fundraiser?._id == newAction?.fundraiser?._id
        }
    }
}
