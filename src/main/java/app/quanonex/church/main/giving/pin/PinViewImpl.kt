/*
 * Shows a PIN entry screen whose title, description, forgot-PIN link, toolbar icon and exit
 * transition all depend on the mode and modal flag from the data source. Each private property
 * asks dataSource again on every read, so nothing is cached here. Digits from the numeric keyboard
 * go into the PIN field, and its text listener passes each value to the delegate. updateUI writes
 * the data source's pin back into the field. dataSource and delegate are lateinit, so both must be
 * assigned before onCreate reads them.
 */
package app.quanonex.church.main.giving.pin

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.core.widget.NestedScrollView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.doOnLayout
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.widget.canScroll
import app.quanonex.church.common.ui.NumericKeyboard
import app.quanonex.church.common.ui.PinField
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.giving.pin.forgot.ForgotPinViewImpl
import app.quanonex.church.main.giving.pin.repeat.RepeatPinViewImpl
import app.quanonex.church.model.PinMode
import app.quanonex.church.model.localised

import com.google.android.material.textview.MaterialTextView

class PinViewImpl: DonkeyBaseActivity(R.layout.view_pin), PinView {

    // region properties
    override lateinit var dataSource: PinView.DataSource

    override lateinit var delegate: PinView.Delegate
    // endregion

    // region private properties
    private val pin get() = dataSource.pin()

    private val pinDescriptionType get() = dataSource.pinDescriptionType()

    private val pinMode get() = dataSource.pinMode()

    private val pinSize get() = dataSource.pinSize()

    private val isModal get() = dataSource.isModal()
    // endregion

    // region click handlers
    @Suppress("UNUSED_PARAMETER")
    private fun onForgotPinClicked(view: View) {
        // The link that triggers this is visible only in AUTHORIZE mode, as set in onCreate.
        delegate.onForgotPinButtonClicked()
    }
    // endregion

    // region common
    override fun getSnackBarAnchor(): View? = this.findViewById<NumericKeyboard>(R.id.pinNumericKeyboard)

    /**
     * The modal check comes first, so a modal AUTHORIZE screen still gets
     * ModalPopActivityTransition. A non-modal AUTHORIZE screen passes null, and every other case
     * uses PopActivityTransition.
     */
    override fun navigateBack() {
        finish(
            when {
                isModal -> ModalPopActivityTransition

                pinMode == PinMode.AUTHORIZE -> null

                else -> PopActivityTransition
            }
        )
    }

    override fun navigateToForgotPinPage(controllerPreparationHandler: (Any) -> Unit) {
        this.startActivity(
            ForgotPinViewImpl::class,
            controllerPreparationHandler,
            PushActivityTransition
        )
    }

    /**
     * NEW_TASK together with CLEAR_TASK removes the current task's activities, so the main screen
     * becomes the root and back cannot return to the PIN screen.
     */
    override fun navigateToMainPage() {
        this.startActivity(
            MainViewImpl::class,
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            ModalPopActivityTransition
        )
    }

    override fun navigateToRepeatPinPage(controllerPreparationHandler: (Any) -> Unit) {
        this.startActivity(
            RepeatPinViewImpl::class,
            controllerPreparationHandler,
            PushActivityTransition
        )
    }

    /**
     * super is not called, so system back does not finish the activity; leaving depends on the
     * delegate calling navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        // Toolbar
        this.initialiseToolbar(if (isModal) R.drawable.ic_close else R.drawable.ic_arrow_back)

        // Title
        this.findViewById<MaterialTextView>(R.id.pinTitleTextView).text = getString(
            when (pinMode) {
                // The when is used as an expression, so it must cover every PinMode; a new mode
                // needs a title here.
                PinMode.CREATE_PIN -> R.string.pin_choose

                PinMode.CHANGE_PIN -> R.string.pin_choose_new
                
                PinMode.AUTHORIZE -> R.string.pin_enter
            }
        )

        // Description
        this.findViewById<MaterialTextView>(R.id.pinDescriptionTextView).apply {
            text = pinDescriptionType.localised(this@PinViewImpl)
            // The text is set in every mode, but it is shown only while creating a PIN.
            val isVisible = pinMode == PinMode.CREATE_PIN
            visibility = if (isVisible) View.VISIBLE else View.GONE
        }

        // Forgot pin
        this.findViewById<MaterialTextView>(R.id.forgotPinTextView).apply {
            val isVisible = pinMode == PinMode.AUTHORIZE
            visibility = if (isVisible) View.VISIBLE else View.GONE
            setOnClickListener(::onForgotPinClicked)
        }

        // Pin field
        this.findViewById<PinField>(R.id.pinField).apply {
            this.pinSize = this@PinViewImpl.pinSize
            // The delegate gets the field's full current text on each change, not just the digit
            // that was added.
            this.onTextChangedListener = { text -> delegate.onPinChanged(text) }
        }

        // Numeric keyboard
        this.findViewById<NumericKeyboard>(R.id.pinNumericKeyboard).apply {
            // The keyboard is pointed at the same PinField found above, so its key presses fire
            // that field's text listener.
            this.editText = this@PinViewImpl.findViewById(R.id.pinField)
        }

        // Use smaller keys and margins on small screens
        this.doOnLayout {
            // This runs after layout because the scroll view's sizes are only known then. If the
            // content is taller than the viewport, the screen counts as small.
            val isSmallScreen = this.findViewById<NestedScrollView>(R.id.pinNestedScrollView).canScroll

            if (isSmallScreen) {
                // Keys shrink to 60dp and both top margins to 16dp. Nothing here resets them, so
                // they stay for the life of the activity.
                this.findViewById<NumericKeyboard>(R.id.pinNumericKeyboard).keyHeight = dp(60)
                this.findViewById<ImageView>(R.id.pinImageView).setMarginTop(dp(16))
                this.findViewById<MaterialTextView>(R.id.pinTitleTextView).setMarginTop(dp(16))
            }
        }

        // Update UI
        updateUI(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home button goes through the same delegate path as system back.
            android.R.id.home -> delegate.onBackButtonClicked()
        }
        // The super result is still returned, even when home was handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        // The animated flag is ignored; the field is simply reset to the current pin.
        this.findViewById<PinField>(R.id.pinField).setText(pin)
    }
    // endregion

}
