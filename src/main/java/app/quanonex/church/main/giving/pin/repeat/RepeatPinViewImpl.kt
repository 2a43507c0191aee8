/*
 * Activity screen where the user enters a PIN again on an on-screen numeric keyboard. It reads the
 * PIN, its length, mode and description from a data source, and it sends text changes and back
 * navigation to a delegate, so it keeps no PIN state of its own. Both dataSource and delegate must
 * be assigned before onCreate runs, because setup reads them straight away. After layout, it
 * compacts the keyboard and margins when the content needs scrolling.
 */
package app.quanonex.church.main.giving.pin.repeat

import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.doOnLayout
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.extension.widget.canScroll
import app.quanonex.church.common.mvc.BaseActivity
import app.quanonex.church.common.ui.NumericKeyboard
import app.quanonex.church.common.ui.PinField
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.pin.confirmation.PinConfirmationViewImpl
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinMode
import app.quanonex.church.model.localised

import com.google.android.material.textview.MaterialTextView

class RepeatPinViewImpl : DonkeyBaseActivity(R.layout.view_repeat_pin), RepeatPinView {

    // <editor-fold desc="RepeatPinView">

    override fun getSnackBarAnchor(): View? = findViewById<NumericKeyboard>(R.id.repeatPinNumericKeyboard)

    /**
     * These are lateinit, so reading either one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: RepeatPinView.DataSource
    override lateinit var delegate: RepeatPinView.Delegate

    /**
     * Copies the data source's current pin into the field on each call, and a null pin is passed
     * to setText as it is.
     */
    override fun updateUI(animate: Boolean) {
        findViewById<PinField>(R.id.repeatPinField).setText(pin)
    }

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    override fun navigateToPinConfirmationPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(
            PinConfirmationViewImpl::class,
            controllerPreparationHandler,
            PushActivityTransition
        )
    }

    // </editor-fold>

    // <editor-fold desc="Convenience">

    private val pin: String? get() = dataSource.pin()
    /**
     * These are computed getters, so each read asks the data source again instead of caching.
     */
    private val pinDescriptionType: PinDescriptionType get() = dataSource.pinDescriptionType()
    private val pinMode: PinMode get() = dataSource.pinMode()
    private val pinSize: Int get() = dataSource.pinSize()

    // </editor-fold>

    // <editor-fold desc="BaseActivity">

    override fun onBackPressed() {
        // super is not called, so a system back press does not close the screen by itself; the
        // screen closes only if the delegate leads to navigateBack.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(R.drawable.ic_arrow_back)

        findViewById<PinField>(R.id.repeatPinField).apply {
            // The field gets its digit count from the data source and reports each edit to the
            // delegate.
            pinSize = this@RepeatPinViewImpl.pinSize
            onTextChangedListener = { text -> delegate.onPinChanged(text) }
        }
        findViewById<MaterialTextView>(R.id.repeatPinDescriptionTextView).run {
            text = pinDescriptionType.localised(this@RepeatPinViewImpl)
            // The explanatory text is shown only when creating a new PIN and stays hidden in every
            // other mode.
            isVisible = pinMode == PinMode.CREATE_PIN
        }
        // Routes keyboard input into the PIN field.
        findViewById<NumericKeyboard>(R.id.repeatPinNumericKeyboard)
            .editText = findViewById<PinField>(R.id.repeatPinField)

        // This waits until layout, so the scroll view's content size is known when canScroll is
        // checked.
        doOnLayout {
            val scrollable = findViewById<NestedScrollView>(
                R.id.repeatPinNestedScrollView
            ).canScroll
            // When the content overflows, the keys are set to 60dp high and the image and title
            // top margins to 16dp, so more of the screen fits.
            if (scrollable) {
                findViewById<NumericKeyboard>(R.id.repeatPinNumericKeyboard)
                    .keyHeight = dp(60)

                findViewById<ImageView>(R.id.repeatPinImageView)
                    .setMarginTop(dp(16))

                findViewById<MaterialTextView>(R.id.repeatPinTitleTextView)
                    .setMarginTop(dp(16))
            }
        }

        // Shows any PIN the data source already holds when the screen is first displayed.
        updateUI(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow goes to the same delegate callback as the back button, and
            // super is still called afterwards and its result returned.
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // </editor-fold>
}
