/*
 * Draws pinSize dots in place of text and fills one dot for each entered character. The field
 * takes no typed input and cannot be focused or clicked, so its text is set from code, for example
 * as NumericKeyboard's editText. A LengthFilter caps the text at pinSize characters, and every
 * selection change moves the cursor back to the end.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.View

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.dp

class PinField @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BetterEditText(context, attrs, defStyleAttr) {

    // ----------------------------------------------------------
    // region properties
    // ----------------------------------------------------------

    var pinSize: Int = 5
        set(value) {
            field = value
            // Replacing the filter makes the new size cap the length, and invalidate redraws the
            // new number of dots.
            setMaxLength()
            invalidate()
        }

    private val fieldPaint = Paint()

    private val textPaint = Paint()

    private val radius = dp(10)

    // endregion
    // ----------------------------------------------------------

    // ----------------------------------------------------------
    // region initialization
    // ----------------------------------------------------------

    init {
        // Clears the flag that lets a view skip onDraw, where the dots are painted.
        setWillNotDraw(false)
        setInputType(InputType.TYPE_NULL)
        setMaxLines(1)
        setSingleLine(true)
        setMaxLength()
        isClickable = false
        isFocusable = false
        isCursorVisible = false

        fieldPaint.color = color(R.color.grey_2)
        fieldPaint.isAntiAlias = true
        fieldPaint.style = Paint.Style.FILL

        textPaint.color = color(R.color.churchSpecificColor)
        textPaint.isAntiAlias = true
        textPaint.style = Paint.Style.FILL
    }

    // endregion
    // ----------------------------------------------------------

    // ----------------------------------------------------------
    // region helper methods
    // ----------------------------------------------------------

    /**
     * Sets the maximal number of characters inside an input field. In this
     * case its identical with de size of the pin code.
     */
    private fun setMaxLength() {
        // Replaces all existing filters, including any set from XML.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(pinSize))
    }

    override fun onCheckIsTextEditor(): Boolean {
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        // Width is split into pinSize + 1 steps, and dot i is centred at steps·(i+1) + radius/2.
        // With width 600, pinSize 5 and a 30 px radius, steps is 100 and the centres fall at 115,
        // 215 … 515. super is not called, so the text itself is never drawn.
        val steps = width / (pinSize + 1)

        (0 until pinSize).forEach { position ->
            val cx = steps.toFloat() + position * steps + radius / 2
            val cy = (height / 2).toFloat()
            val paint = if (text?.getOrNull(position) != null) textPaint else fieldPaint

            canvas?.drawCircle(cx, cy, radius.toFloat(), paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val circleDiameter = radius * 2
        // Height is fixed at the diameter plus dp(8), ignoring heightMeasureSpec.
        val desiredHeight = circleDiameter + dp(8)

        setMeasuredDimension(View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), desiredHeight)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        // This assumes the text is non-null.
        setSelection(text!!.length)
    }

    // endregion
    // ----------------------------------------------------------
}
