/*
 * A compound text-input widget that shows an optional start image button, a Material text input
 * layout wrapping a BetterEditText, and an overlay button that appears only when a click listener
 * is set. init lays out the children from layoutResourceId, gives them random ids, and rebuilds
 * their constraints. It then reads the TextField styleable attributes into the public properties
 * and installs the image, focus and text listeners. Most properties forward straight to a child
 * view. Two pieces of state live here: the end icon mode before the last change, which setEnabled
 * restores, and the edit text hint, which is shown or hidden as focus changes.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.setMarginEnd
import app.quanonex.church.common.extension.core.debounceHandler
import app.quanonex.church.common.extension.widget.maxLength as textMaxLength
import app.quanonex.church.common.extension.widget.setEndIconDrawable as setLayoutEndIconDrawable
import android.widget.ImageButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random

open class TextField @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
): FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * Open so a subclass can supply another layout. It is read during this class's init, so an
     * override must be a plain getter. The layout must contain the four ids looked up below as
     * direct children of a ConstraintLayout, because init casts their layout params.
     */
    open val layoutResourceId: Int
        get() = R.layout.text_field

    /**
     * Holds the mode that was replaced by the latest endIconMode assignment, so setEnabled(true)
     * can bring back the icon that disabling removed.
     */
    private var previousEndIconMode = 0

    /**
     * Set by setOnErrorMessageDebouncedListener and invoked on every text change.
     */
    private var debounceErrorMessageHandler: (() -> Unit)? = null

    // The inflated views, looked up once: init replaces their ids with random ones.
    private val imageButton by lazy { findViewById<ImageButton>(R.id.imageButton) }
    private val textInputLayout by lazy { findViewById<TextInputLayout>(R.id.textInputLayout) }
    private val editText by lazy { findViewById<BetterEditText>(R.id.editText) }
    private val button by lazy { findViewById<MaterialButton>(R.id.button) }

    /**
     * The setter records the old value before overwriting it. The assignment from attributes in
     * init therefore leaves 0 here as the previous mode.
     */
    var endIconMode: Int = 0
        set(value) {
            previousEndIconMode = field
            field = value
            textInputLayout.endIconMode = value
        }

    /**
     * Kept separately from the edit text's own hint because updateEditTextHint decides, on each
     * focus change, whether the edit text actually shows it.
     */
    var editTextHint: String? = null
        set(value) {
            field = value
            updateEditTextHint()
        }

    init {
        // Random child ids mean several TextFields in one hierarchy don't hand their children the
        // same id, so saved child state is not keyed on a shared id.
        isSaveEnabled = true

        addSubview(layoutResourceId)

        // Replace the inflated child ids with random ones
        imageButton.id = Random.nextInt()
        textInputLayout.id = Random.nextInt()
        editText.id = Random.nextInt()
        button.id = Random.nextInt()
        // setContentDescription skips the button while there are no children, so the value set by
        // the View constructor is copied here.
        button.contentDescription = contentDescription

        // Image button at the start, text input layout after it, button on top of the text input layout
        (imageButton.layoutParams
            as ConstraintLayout.LayoutParams).apply {
            // Constraints from the layout file refer to the old ids, so each child's constraints
            // are rebuilt with the new ones. This must come after the ids are replaced.
            bottomToBottom = textInputLayout.id
            endToStart = textInputLayout.id
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = textInputLayout.id
        }.run {
            imageButton.layoutParams = this
        }

        (textInputLayout.layoutParams
            as ConstraintLayout.LayoutParams).apply {
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            startToEnd = imageButton.id
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        }.run {
            textInputLayout.layoutParams = this
        }

        (button.layoutParams
                as ConstraintLayout.LayoutParams).apply {
            bottomToBottom = textInputLayout.id
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            startToEnd = imageButton.id
            topToTop = textInputLayout.id
        }.run {
            button.layoutParams = this
        }

        // Attributes are only read when the view comes from XML. Indices are positions in
        // R.styleable.TextField and must match its declared order.
        attributeSet?.let {
            // Indices below are attribute indices of R.styleable.TextField
            context.obtainStyledAttributes(
                it, R.styleable.TextField, 0, 0
            ).apply {

                // With no default, a missing attribute gives null and clears any tint.
                imageButton.imageTintList = getColorStateList(4)

                getResourceId(
                    3, -1
                ).let { resourceId ->
                    if(resourceId != -1) {
                        // This also makes the image button visible. Without the attribute, the
                        // image button keeps the visibility it has in the layout.
                        setImageDrawable(
                            this@TextField.drawable(resourceId)
                        )
                    }
                }

                // Each corner falls back to its current radius, so only the corners given in XML
                // change.
                val topLeft = getDimension(
                    14,
                    textInputLayout.boxCornerRadiusTopStart
                )

                val topRight = getDimension(
                    13,
                    textInputLayout.boxCornerRadiusTopEnd
                )

                val bottomRight = getDimension(
                    11,
                    textInputLayout.boxCornerRadiusBottomEnd
                )

                val bottomLeft = getDimension(
                    12,
                    textInputLayout.boxCornerRadiusBottomStart
                )

                textInputLayout.setBoxCornerRadii(topLeft, topRight, bottomRight, bottomLeft)

                textInputLayout.setBoxBackgroundColor(
                    getColor(9,
                        textInputLayout.boxBackgroundColor)
                )

                textInputLayout.setBoxStrokeColor(
                    getColor(15,
                        textInputLayout.boxStrokeColor)
                )

                // As with the image tint, a missing attribute passes null here.
                textInputLayout.setBoxStrokeErrorColor(
                    getColorStateList(16)
                )

                textInputLayout.setBoxBackgroundMode(
                    getInt(10,
                        textInputLayout.boxBackgroundMode)
                )

                textInputLayoutHint =
                        getText(26)?.toString()

                // This goes through the custom setter, so previousEndIconMode receives the mode
                // the layout started with.
                endIconMode =
                    getInt(21,
                        textInputLayout.endIconMode)

                errorIconDrawable =
                    getDrawable(23)

                isTextInputLayoutHintEnabled =
                    getBoolean(25,
                        textInputLayout.isHintEnabled)

                isCounterEnabled =
                    getBoolean(17,
                        textInputLayout.isCounterEnabled)

                counterMaxLength =
                    getInt(18,
                        textInputLayout.counterMaxLength)

                // A resource id is read and resolved through ContextCompat. -1 marks the attribute
                // as absent and leaves the tint untouched.
                getResourceId(
                    22, -1
                ).let { resourceId ->

                    if(resourceId != -1) {
                        textInputLayout.setEndIconTintList(
                            ContextCompat.getColorStateList(context, resourceId)
                        )
                    }
                }

                getDrawable(20)?.let { drawable ->
                    textInputLayout.setEndIconDrawable(drawable)
                }

                getResourceId(
                    24, -1
                ).let { resourceId ->
                    if(resourceId != -1) {
                        textInputLayout.setErrorIconTintList(
                            ContextCompat.getColorStateList(context, resourceId)
                        )
                    }
                }

                // Changing inputType on an EditText can replace its typeface, for example for
                // password types, so the typeface is saved first and put back after.
                val typeface = editText.typeface

                inputType =
                    getInt(7, editText.inputType)

                editText.typeface = typeface

                text =
                    getText(5)?.toString()

                editTextHint =
                    getText(19)?.toString()

                imeOptions =
                    getInt(8, editText.imeOptions)

                maxLength =
                    getInt(6, this@TextField.maxLength)

                // These apply only to the edit text. Unlike setEnabled, they leave the button and
                // end icon as they are.
                editText.isEnabled =
                    getBoolean(0, editText.isEnabled)

                editText.isFocusable =
                    getBoolean(1, editText.isFocusable)

                editText.isFocusableInTouchMode =
                    getBoolean(2,
                        editText.isFocusableInTouchMode)

                // The TypedArray must not be touched after recycle, so every read comes before it.
                recycle()
            }
        }

        // These run whether or not attributes were given. With no image listener yet, the image
        // button starts out not clickable, not focusable and hidden from accessibility.
        updateImageButton()
        updateOnFocusChangedListener()
        updateOnTextChangedListener()
        // Needed when no attribute set was passed, because then the editTextHint setter never ran.
        updateEditTextHint()

        isFocusable = true
    }

    /**
     * Returns null when no error is shown.
     */
    var error: String?
        get() = textInputLayout.error?.toString()
        set(value) { textInputLayout.error = value }

    var errorIconDrawable: Drawable?
        get() = textInputLayout.errorIconDrawable
        set(value) { textInputLayout.errorIconDrawable = value }

    var imageTintList: ColorStateList?
        get() = imageButton.imageTintList
        set(value) { imageButton.imageTintList = value }

    var isEndIconCheckable: Boolean
        get() = textInputLayout.isEndIconCheckable
        set(value) { textInputLayout.isEndIconCheckable = value }

    var isEndIconVisible: Boolean
        get() = textInputLayout.isEndIconVisible
        set(value) { textInputLayout.isEndIconVisible = value }

    var isTextInputLayoutHintEnabled: Boolean
        get() = textInputLayout.isHintEnabled
        set(value) { textInputLayout.isHintEnabled = value }

    var isCounterEnabled: Boolean
        get() = textInputLayout.isCounterEnabled
        set(value) { textInputLayout.isCounterEnabled = value }

    var counterMaxLength: Int
        get() = textInputLayout.counterMaxLength
        set(value) { textInputLayout.counterMaxLength = value }

    var endIconContentDescription: CharSequence?
        get() = textInputLayout.endIconContentDescription
        set(value) { textInputLayout.endIconContentDescription = value }

    /**
     * Returns an empty string rather than null when no description is set.
     */
    var imageContentDescription: String
        get() = imageButton.contentDescription?.toString() ?: ""
        set(value) { imageButton.contentDescription = value }

    var maxLength: Int
        get() {
            return editText.textMaxLength
        }
        set(value) {
            editText.textMaxLength = value
        }

    var imeOptions: Int
        get() {
            return editText.imeOptions
        }
        set(value) {
            editText.imeOptions = value
        }

    var onEditorActionListener: ((actionId: Int, event: KeyEvent?) -> Unit)?
        get() {
            return editText.onEditorActionListener
        }
        set(value) {
            editText.onEditorActionListener = value
        }

    var inputType: Int
        get() {
            return editText.inputType
        }
        set(value) {
            editText.inputType = value
        }

    /**
     * The getter reads the live editable, so it reflects what the user typed.
     */
    var text: String?
        get() {
            return editText.text?.toString()
        }
        set(value) {
            editText.setText(value)
        }

    var textInputLayoutHint: String?
        get() {
            return textInputLayout.hint?.toString()
        }
        set(value) {
            textInputLayout.hint = value
        }

    /**
     * The end icon is toggled only on a real change. Calling setEnabled(false) twice therefore
     * does not overwrite previousEndIconMode with END_ICON_NONE. Example: with a password toggle,
     * disabling stores the toggle and sets NONE, and enabling sets the toggle again.
     */
    override fun setEnabled(enabled: Boolean) {
        val wasEnabled = isEnabled
        super.setEnabled(enabled)
        editText.isEnabled = enabled
        editText.isFocusable = enabled
        button.isEnabled = enabled
        if (enabled != wasEnabled) {
            endIconMode = if(enabled) previousEndIconMode else TextInputLayout.END_ICON_NONE
        }
    }

    override fun setContentDescription(contentDescription: CharSequence?) {
        super.setContentDescription(contentDescription)
        // View's constructor calls this before init has inflated the button; init hands it on.
        if (childCount > 0) button.contentDescription = contentDescription
    }

    /**
     * With a listener, the edit text stops taking focus and drops out of accessibility, and the
     * overlay button takes the taps. That button receives the same listener, so the view passed to
     * it can be the button.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)

        val isClickListenerSet = listener != null
        // Read once, at this call: changing the end icon later does not move the button's margin.
        val isEndIconSet = textInputLayout.endIconMode != TextInputLayout.END_ICON_NONE

        editText.apply {
            isFocusable = !isClickListenerSet
            importantForAccessibility = if(isClickListenerSet) IMPORTANT_FOR_ACCESSIBILITY_NO else
                IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        button.apply {
            isVisible = isClickListenerSet
            // With an end icon present, the end margin leaves that icon uncovered so it stays
            // tappable.
            setMarginEnd(if(isEndIconSet) this@TextField.dp(32) else 0)
        }.run {
            setOnClickListener(listener)
        }
    }

    fun setEndIconDrawable(@DrawableRes resId: Int, stringResId: Int) {
        textInputLayout.setLayoutEndIconDrawable(resId, stringResId)
    }

    /**
     * A null drawable hides the button as GONE. The text input layout, constrained to its end,
     * then starts at the parent's start.
     */
    fun setImageDrawable(drawable: Drawable?) {
        imageButton.setImageDrawable(drawable)
        imageButton.isVisible = drawable != null
    }

    /**
     * The Kotlin lambda is wrapped in an OnClickListener, and null removes the click listener.
     */
    var onEndIconClickListener: ((View) -> Unit)? = null
        set(value) {
            field = value
            textInputLayout.setEndIconOnClickListener(
                value?.let { listener -> OnClickListener { listener(it) } }
            )
        }

    /**
     * Each call replaces the earlier handler. The handler comes from debounceHandler with a 1500
     * ms value and the given scope, and it is invoked from the text change callback.
     */
    fun setOnErrorMessageDebouncedListener(coroutineScope: CoroutineScope, listener: () -> Unit) {
        debounceErrorMessageHandler = debounceHandler(
            1500L,
            coroutineScope
        ) { listener.invoke() }
    }

    /**
     * The installed focus callback reads this property when focus changes, so the latest value is
     * always the one called.
     */
    var onFocusChangeListener: ((View, Boolean) -> Unit)? = null
        set(value) {
            field = value
            updateOnFocusChangedListener()
        }

    /**
     * Clickability is refreshed so the image is a tap target only while a listener exists.
     */
    var onImageClickListener: ((View) -> Unit)? = null
        set(value) {
            field = value
            imageButton.setOnClickListener(
                value?.let { listener -> OnClickListener { listener(it) } }
            )

            updateImageButton()
        }

    var onTextChangedListener: ((String) -> Unit)? = null
        set(value) {
            field = value
            updateOnTextChangedListener()
        }

    /**
     * Without a listener the image is treated as decoration: not clickable, not focusable and
     * ignored by accessibility.
     */
    private fun updateImageButton() {
        val isEnabled = onImageClickListener != null

        imageButton.apply {
            isClickable = isEnabled
            isFocusable = isEnabled
            importantForAccessibility = if(!isEnabled) IMPORTANT_FOR_ACCESSIBILITY_NO else
                IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    private fun updateOnFocusChangedListener() {
        // The hint update goes through onUiThread after the user callback, so the hint follows the
        // new focus state.
        editText.onFocusChangedListener = { view, hasFocus ->
            onFocusChangeListener?.invoke(view, hasFocus)
            onUiThread { updateEditTextHint() }
        }
    }

    private fun updateOnTextChangedListener() {
        // The error is cleared before the callbacks run, so a listener that sets a new error
        // afterwards still has it shown.
        editText.onTextChangedListener = {
            textInputLayout.isErrorEnabled = false
            textInputLayout.error = null

            debounceErrorMessageHandler?.invoke()

            onTextChangedListener?.invoke(it)
        }
    }

    // The edit text hint is only shown when there is no layout hint or the edit text has focus
    private fun updateEditTextHint() {
        val isTextInputLayoutHintSet = textInputLayout.hint != null
        val isEditTextFocused = editText.hasFocus()

        // Example: with layout hint set and no focus, the edit text hint is null, so only the
        // layout hint shows. Once the field is focused, editTextHint appears. With no layout hint,
        // editTextHint always shows.
        val hint = if(isTextInputLayoutHintSet && !isEditTextFocused) null else editTextHint
        editText.hint = hint
    }
}
