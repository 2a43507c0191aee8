/*
 * Shows a receipt: a title, a list of ReceiptItem rows and an optional footnote, with a pulsing
 * outer circle image. The view acts as both data source and delegate of its own
 * BetterRecyclerView, so it answers row count, binding, stable ids and view types from
 * receiptItems. Each assignment to receiptItems sends a DiffCallback between the previous list and
 * the new one to the recycler view. previousReceiptItems then keeps the list for the next diff.
 * The pulse animation starts in init and repeats forever.
 */
package app.quanonex.church.main.giving.moneytransfer

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.ui.recyclerview.BetterDiffCallback
import app.quanonex.church.common.ui.recyclerview.BetterRecyclerView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import com.google.android.material.textview.MaterialTextView

class MoneyTransferReceiptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BetterRecyclerView.DataSource, BetterRecyclerView.Delegate {

    var title: String
        get() = findViewById<MaterialTextView>(R.id.moneyTransferReceiptTitleTextView).text.toString()
        set(value) {
            findViewById<MaterialTextView>(R.id.moneyTransferReceiptTitleTextView).text = value
        }

    /**
     * The backing field is set before the diff is sent, so data source calls made during the
     * update already see the new list. Both this and previousReceiptItems start empty, so the
     * first assignment diffs against an empty list.
     */
    var receiptItems: List<ReceiptItem> = listOf()
        set(value) {
            field = value
            findViewById<BetterRecyclerView>(R.id.moneyTransferReceiptRecyclerView).notifyDataSetChanged(DiffCallback(oldList = previousReceiptItems, newList = value))
            // Updated only after the diff, so the callback gets the old list as oldList.
            previousReceiptItems = value
        }

    /**
     * Setting null clears the text, and a TextView's setText(null) shows empty text, so the getter
     * then returns an empty string rather than null.
     */
    var footNote: String?
        get() = findViewById<MaterialTextView>(R.id.moneyTransferReceiptFootnoteTextView).text.toString()
        set(value) {
            findViewById<MaterialTextView>(R.id.moneyTransferReceiptFootnoteTextView).text = value
            // The whole footnote container is hidden with GONE, not just the text, so it takes no
            // space when there is no footnote.
            findViewById<ConstraintLayout>(R.id.moneyTransferReceiptFootnoteContainer).visibility = if (value.isNotNullOrBlank()) View.VISIBLE else View.GONE
        }

    private var previousReceiptItems: List<ReceiptItem> = listOf()

    init {
        addSubview(R.layout.money_transfer_receipt_view)

        // Wired after addSubview, since the recycler view comes from that layout.
        findViewById<BetterRecyclerView>(R.id.moneyTransferReceiptRecyclerView).dataSource = this
        findViewById<BetterRecyclerView>(R.id.moneyTransferReceiptRecyclerView).delegate = this

        animateHeartImage()
    }

    private fun animateHeartImage() {
        // With a single value, each animator runs from the view's current scale, normally 1, to
        // 0.85. With REVERSE and a 1500ms duration, one full shrink-and-grow cycle takes 3
        // seconds.
        val pvhX = PropertyValuesHolder.ofFloat("scaleX", .85f)
        val pvhY = PropertyValuesHolder.ofFloat("scaleY", .85f)

        val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(findViewById<AppCompatImageView>(R.id.moneyTransferReceiptOuterCircleImageView), pvhX, pvhY)
        objectAnimator.duration = 1500L
        objectAnimator.interpolator = AccelerateDecelerateInterpolator()
        objectAnimator.repeatCount = ObjectAnimator.INFINITE
        objectAnimator.repeatMode = ObjectAnimator.REVERSE
        objectAnimator.start()
    }

    inner class DiffCallback(oldList: List<ReceiptItem>, newList: List<ReceiptItem>) : BetterDiffCallback<ReceiptItem>(oldList, newList) {

        /**
         * An index out of range yields null, and two nulls compare equal, so two missing items
         * count as the same content.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList.getOrNull(oldItemPosition)
            val newItem = newList.getOrNull(newItemPosition)

            return oldItem?.key == newItem?.key && oldItem?.value == newItem?.value
        }

        /**
         * Identity is the id alone. For example, an item that keeps its id but changes its value
         * is the same item with changed contents, so it is updated in place rather than removed
         * and re-added.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList.getOrNull(oldItemPosition)
            val newItem = newList.getOrNull(newItemPosition)

            return oldItem?.id == newItem?.id
        }
    }

    override fun numberOfRows(recyclerView: BetterRecyclerView): Int {
        return receiptItems.count()
    }

    override fun prepareViewHolderForDisplay(recyclerView: BetterRecyclerView, viewHolder: BetterViewHolder, position: Int) {
        // A position past the end of the list leaves the holder unbound instead of throwing.
        val item = receiptItems.getOrNull(position) ?: return
        (viewHolder as ReceiptItemRowViewHolder).updateWith(receiptItem = item)
    }

    override fun stableIdForRow(recyclerView: BetterRecyclerView, position: Int): Long {
        val item = receiptItems.getOrNull(position)
        // The id comes from the item's hashCode, and a position out of range gives 0.
        return (item?.hashCode() ?: 0).toLong()
    }

    override fun viewHolderForItemView(recyclerView: BetterRecyclerView, itemView: View, viewType: Int): ReceiptItemRowViewHolder {
        return ReceiptItemRowViewHolder(itemView)
    }

    override fun viewTypeForRow(recyclerView: BetterRecyclerView, position: Int): Int {
        // Every row uses the same layout id as its view type, so all rows share one kind of
        // holder.
        return R.layout.row_receipt_item
    }
}
