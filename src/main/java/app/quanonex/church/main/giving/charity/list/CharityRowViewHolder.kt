/*
 * Binds one charity row with a donation amount stepper: tapping plus or minus moves the amount by
 * one step, while holding either button repeats the step on a Handler loop that speeds up until
 * release. Every change goes through setAmount, which floors the value at zero and refreshes the
 * buttons' enabled state and the amount text. The amount is reported through
 * onCharityAmountUpdated only after a tap or when a hold ends, not on each held tick or while
 * binding. Both amount callbacks are skipped until updateWith has set a charityViewModel.
 */
package app.quanonex.church.main.giving.charity.list

import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import app.quanonex.church.R
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.widget.recyclerview.resources
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Charity
import com.google.android.material.textview.MaterialTextView
import kotlin.math.max

class CharityRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    // models
    private var charityViewModel: CharityViewModel? = null

    // callbacks
    var onCharityClicked: ((charityViewModel: CharityViewModel) -> Unit)? = null
    var onCharityAmountClicked: ((charityViewModel: CharityViewModel) -> Unit)? = null
    var onCharityAmountUpdated: ((charityViewModel: CharityViewModel, amount: Float) -> Unit)? = null

    // amount adjustment
    private var amount = 0f
    /**
     * Delay in milliseconds between repeat ticks, shared by both buttons; each held tick lowers it
     * by 50 until it reaches 50, so the gaps run 250, 200, 150, 100, then 50 ms.
     */
    private var speed: Long = initialSpeed
    /**
     * The no-argument Handler constructor ties each loop to the looper of the thread that creates
     * the holder.
     */
    private val increaseAmountHandler = Handler()
    private val decreaseAmountHandler = Handler()
    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var increaseAmountRunnable: Runnable
    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var decreaseAmountRunnable: Runnable

    init {

        // set click listener for container
        containerView.findViewById<ConstraintLayout>(R.id.charityRowContainer).setOnClickListener {
            onContainerClicked()
        }

        // set long click listener for container
        containerView.findViewById<ConstraintLayout>(R.id.charityRowContainer).setOnLongClickListener {
            onContainerLongClicked()
        }

        // set increase amount runnable
        increaseAmountRunnable = Runnable { onIncreaseAmountTick() }

        // set long click listener for increase amount button
        containerView.findViewById<AppCompatImageButton>(R.id.increaseAmountButton).setOnLongClickListener {
            onIncreaseAmountLongClicked()
        }

        // set decrease amount runnable
        decreaseAmountRunnable = Runnable { onDecreaseAmountTick() }

        // set long click listener for decrease amount button
        containerView.findViewById<AppCompatImageButton>(R.id.decreaseAmountButton).setOnLongClickListener {
            onDecreaseAmountLongClicked()
        }

        // set click listener for amount text view
        containerView.findViewById<MaterialTextView>(R.id.donationAmountTextView).setOnClickListener {
            onCharityAmountTextClicked()
        }

        // set long click listener for amount text view
        containerView.findViewById<MaterialTextView>(R.id.donationAmountTextView).setOnLongClickListener {
            // A long press on the amount text is passed on to the row view's own long-click
            // handling instead of being handled here.
            containerView.performLongClick()
        }
    }

    fun updateWith(charityViewModel: CharityViewModel) {

        // get the charity
        val charity: Charity = charityViewModel.charity

        // set model
        this.charityViewModel = charityViewModel

        // set the initial amount for the charity
        setAmount(charityViewModel.amount)

        // draw name
        containerView.findViewById<MaterialTextView>(R.id.charityRowTitleTextView).text = charity.getName(resources)

        // decrease and increase amount buttons
        containerView.findViewById<AppCompatImageButton>(R.id.decreaseAmountButton).setOnClickListener { onDecreaseAmountClicked() }
        containerView.findViewById<AppCompatImageButton>(R.id.increaseAmountButton).setOnClickListener { onIncreaseAmountClicked() }
    }

    private fun onContainerClicked() {
        // Forwards the tap to itemView's click listener, so whoever listens on itemView receives
        // row taps.
        itemView.callOnClick()
    }

    private fun onContainerLongClicked(): Boolean {
        return itemView.performLongClick()
    }

    private fun onCharityAmountTextClicked() {
        onCharityAmountClicked()
    }

    private fun onIncreaseAmountClicked() {
        increaseAmount(false)
        onAmountUpdated()
    }

    private fun onIncreaseAmountTick() {

        // The pressed state is checked on each tick instead of waiting for a release event: once
        // the finger lifts, the next tick ends the loop, restores the speed and reports the final
        // amount once.
        if (containerView.findViewById<AppCompatImageButton>(R.id.increaseAmountButton).isPressed) {
            increaseAmount(true)
            increaseAmountHandler.postDelayed(increaseAmountRunnable, speed)
        } else {
            resetSpeedAndNotifyAmountUpdated()
        }
    }

    private fun onIncreaseAmountLongClicked(): Boolean {
        // Returning postDelayed's result, which is true once the runnable is queued, consumes the
        // long press, so releasing the button does not also fire its tap listener.
        return increaseAmountHandler.postDelayed(increaseAmountRunnable, 0L)
    }

    private fun onDecreaseAmountClicked() {
        decreaseAmount(false)
        onAmountUpdated()
    }

    private fun onDecreaseAmountTick() {

        if (containerView.findViewById<AppCompatImageButton>(R.id.decreaseAmountButton).isPressed) {
            decreaseAmount(true)
            decreaseAmountHandler.postDelayed(decreaseAmountRunnable, speed)
        } else {
            resetSpeedAndNotifyAmountUpdated()
        }
    }

    private fun onDecreaseAmountLongClicked(): Boolean {
        return decreaseAmountHandler.postDelayed(decreaseAmountRunnable, 0L)
    }

    private fun resetSpeedAndNotifyAmountUpdated() {
        // Restores the 300 ms delay so the next hold starts slowly again.
        speed = initialSpeed
        onAmountUpdated()
    }

    private val canDecreaseAmount: Boolean
        get() = amount > 0.0f

    private fun decreaseAmount(verifyElapsedTime: Boolean) {
        // verifyElapsedTime is true only for held ticks, so taps never change the speed.
        if (verifyElapsedTime && speed > 50) speed -= 50
        // From an amount such as 0.3, stepping down gives -0.2, which setAmount clamps to 0.
        if (canDecreaseAmount) setAmount(amount - AMOUNT_STEP)
    }

    private val canIncreaseAmount: Boolean
        get() = amount <= 7500 - AMOUNT_STEP

    private fun increaseAmount(verifyElapsedTime: Boolean) {
        if (verifyElapsedTime && speed > 50) speed -= 50
        if (canIncreaseAmount) setAmount(amount + AMOUNT_STEP)
    }

    private fun setAmount(newAmount: Float) {
        // Negatives are floored at 0 but the top is not capped, so a bound amount above 7500 is
        // shown as is with plus disabled.
        amount = max(0.0f, newAmount)
        updateUI(amount)
    }

    private fun updateUI(amount: Float) {
        containerView.findViewById<AppCompatImageButton>(R.id.decreaseAmountButton).isEnabled = canDecreaseAmount
        containerView.findViewById<AppCompatImageButton>(R.id.increaseAmountButton).isEnabled = canIncreaseAmount
        containerView.findViewById<MaterialTextView>(R.id.donationAmountTextView).text = amount.formatAsCurrency()
    }

    private fun onAmountUpdated() {
        // Skipped when no row is bound or no listener is set.
        charityViewModel?.let { onCharityAmountUpdated?.invoke(it, amount) }
    }

    private fun onCharityAmountClicked() {
        charityViewModel?.let { onCharityAmountClicked?.invoke(it) }
    }

    companion object {
        /**
         * Starting repeat delay in milliseconds; AMOUNT_STEP is the change applied per tap or
         * tick.
         */
        private const val initialSpeed = 300L
        private const val AMOUNT_STEP = 0.5f
    }
}
