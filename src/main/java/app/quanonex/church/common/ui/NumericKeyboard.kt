/*
 * Inflates a twelve-key number pad and turns taps into edits of an attached BetterEditText, whose
 * soft keyboard it stops from opening on focus. All keys share one listener. An
 * AppCompatImageButton deletes, and any TextView key inserts the first character of its label.
 * Each edit rebuilds the whole string, calls setText and then moves the cursor to the end.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.layoutHeight
import app.quanonex.church.common.extension.widget.maxLength

import com.google.android.material.textview.MaterialTextView

class NumericKeyboard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * A null value hides the separator key. Any other value shows the key and becomes its label,
     * which the listener inserts.
     */
    var decimalSeparator: Char? = null
        set(value) {
            field = value

            findViewById<MaterialTextView>(R.id.keySeparator).apply {
                setText(value.toString())
                visibility = if (value == null) View.GONE else View.VISIBLE
            }
        }

    var editText: BetterEditText? = null
        set(value) {
            field = value

            value?.showSoftInputOnFocus = false
            // The limit is copied from the field once, when the field is assigned. A null field
            // falls back to Int.MAX_VALUE, so there is effectively no cap.
            maxLength = value?.maxLength ?: Int.MAX_VALUE
        }

    /**
     * The default is not applied in init, so the keys keep the layout's heights until this
     * property is assigned.
     */
    var keyHeight: Int = dp(80)
        set(value) {
            field = value
            getKeys().forEach { it.layoutHeight = value }
        }

    private val keyClickListener = KeyClickListener()
    private var maxLength: Int = Int.MAX_VALUE

    init {
        // This must run before getKeys, which looks the keys up in the inflated layout.
        // requireNoNulls throws if any id is missing.
        addSubview(R.layout.numeric_keyboard)
        getKeys().forEach { it.setOnClickListener(keyClickListener) }
    }

    // ----------------------------------------------------------
    // region helper methods
    // ----------------------------------------------------------

    private fun getKeys() = listOf(
        findViewById<View>(R.id.key1),
        findViewById<View>(R.id.key2),
        findViewById<View>(R.id.key3),
        findViewById<View>(R.id.key4),
        findViewById<View>(R.id.key5),
        findViewById<View>(R.id.key6),
        findViewById<View>(R.id.key7),
        findViewById<View>(R.id.key8),
        findViewById<View>(R.id.key9),
        findViewById<View>(R.id.keySeparator),
        findViewById<View>(R.id.key0),
        findViewById<View>(R.id.keyRemove)
    ).requireNoNulls()

    // endregion
    // ----------------------------------------------------------

    // ----------------------------------------------------------
    // region click listener
    // ----------------------------------------------------------

    inner class KeyClickListener : OnClickListener {

        override fun onClick(v: View?) {
            if (v is AppCompatImageButton) {
                editText?.removeCharBeforeSelection()
            } else if (v is TextView) {
                // Key labels must not be empty, or this index read throws.
                val char = v.text[0]
                editText?.addCharAfterSelection(char)
            }
        }

        private fun BetterEditText.addCharAfterSelection(char: Char) {
            val text = getText()?.toString() ?: ""
            // Insertion is refused once the length reaches maxLength, even when a selection would
            // be replaced. With maxLength 4 and "1234", selecting "2" and typing 9 changes
            // nothing.
            if (text.isBiggerThanMaxLength()) return

            // With a selection, the char replaces it: "1234" selected from 1 to 3, plus 9, gives
            // "1" + "9" + "4" = "194". Without a selection, start equals end and the char goes in
            // at the cursor.
            val builder = when {
                selectionStart != selectionEnd -> StringBuilder()
                    .append(text.substring(0, selectionStart))
                    .append(char.toString())
                else -> StringBuilder()
                    .append(text.substring(0, selectionEnd))
                    .append(char)
            }

            setText(builder.append(text.substring(selectionEnd, length())))
            setSelectionWithValidation()
        }

        private fun BetterEditText.removeCharBeforeSelection() {
            var text = getText()?.toString() ?: ""
            val indexBeforeCursor = selectionEnd - 1

            // With the cursor at 0 there is nothing before it, and an empty selection is implied,
            // so nothing is removed.
            if (indexBeforeCursor < 0) return

            // A selection is removed as a whole. Otherwise only the char before the cursor goes,
            // so "1234" with the cursor at 2 becomes "1" + "34" = "134".
            if (selectionEnd != selectionStart) {
                text = StringBuilder()
                    .append(text.substring(0, selectionStart))
                    .append(text.substring(selectionEnd, length()))
                    .toString()

                setText(text)
            } else {
                text = StringBuilder()
                    .append(text.substring(0, indexBeforeCursor))
                    .append(text.substring(indexBeforeCursor + 1))
                    .toString()

                setText(text)
            }

            setSelectionWithValidation()
        }

        private fun BetterEditText.setSelectionWithValidation() {
            setSelection(getText()?.length ?: 0)
        }

        // A maxLength of zero or less disables the check.
        private fun CharSequence.isBiggerThanMaxLength() =
            maxLength > 0 && length >= maxLength
    }

    // endregion
    // ----------------------------------------------------------
}
