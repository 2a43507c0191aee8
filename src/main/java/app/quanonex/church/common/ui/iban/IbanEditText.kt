/*
 * An edit text for the part of an IBAN after the country code. As the user types or pastes, it
 * strips leading letters, inserts spaces according to a fixed mask and moves the cursor past any
 * space it inserts. beforeTextChanged records whether an edit removes characters and the
 * context-menu hook records pastes; afterTextChanged uses both flags to decide whether to reformat
 * before passing the text to onTextChangedListener.
 */
package app.quanonex.church.common.ui.iban

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import app.quanonex.church.common.extension.widget.allCaps

import java.util.regex.Pattern

class IbanEditText(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : AppCompatEditText(context, attrs, defStyleAttr), TextWatcher {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null, 0)

    /**
     * Sixteen character slots, with a space after the second slot and then after every fourth;
     * formatted text is cut to the mask's 20 characters.
     */
    private val mask: String = "## #### #### #### ##"

    var onTextChangedListener: ((String) -> Unit)? = null

    init {
        inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        allCaps = true
        addTextChangedListener(this)
        // Returning false leaves the long click unconsumed, so the default long-click handling
        // still runs after everything is selected.
        setOnLongClickListener {
            selectAll()
            false
        }
    }

    /**
     * isRunning stays true while afterTextChanged calls setText, so the nested callback does not
     * reformat a second time.
     */
    private var isRunning = false
    private var isDeleting = false
    private var isPasting = false

    /**
     * Strips spaces and the leading letters (the country code) and formats the rest according to the mask,
     * e.g. "NL 0211130 AB" becomes "0211 130A B" if the mask is "#### #### ##"
     */
    private fun formatToIban(editable: Editable): String {
        val pure = Pattern.compile("^[A-Za-z]*")
        val words = editable.toString().replace(" ", "").split(pure)

        val sb = StringBuilder(words.getOrNull(1) ?: words.firstOrNull() ?: "")

        for (i in mask.indices) {
            if (i >= sb.length) {
                break
            }
            // If the i'th character is not a '#' then it is a space and needs to be inserted
            if (mask[i] != '#') {
                // A space is inserted only once the text reaches that slot, so "0211" becomes "02
                // 11" while "02" stays as it is.
                sb.insert(i, " ")
            }
        }
        if (sb.length > mask.length) {
            sb.delete(mask.length, sb.length)
        }
        return sb.toString()
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
        isDeleting = count > after
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        val isPasting = this.isPasting
        // Deletions are not reformatted, so a space the user removes is not put straight back; a
        // paste is always reformatted, even if it replaced a longer selection.
        if (isPasting || !isDeleting && !isRunning) {
            this.isPasting = false
            isRunning = true

            val realIban = formatToIban(editable)

            val indicesOfSpaces: List<Int> = " ".toRegex().findAll(realIban).map { it.range.first }.toList()

            val addedSpace = (realIban.length - editable.length) == 1

            val newCursorPosition = if (isPasting || addedSpace && selectionEnd == 0) {
                realIban.length
            } else if (indicesOfSpaces.contains(selectionEnd - 1)) {
                selectionEnd + 1
            } else {
                selectionEnd.coerceAtMost(realIban.length)
            }

            setText(realIban)
            setSelection(newCursorPosition)

            isRunning = false

            onTextChangedListener?.invoke(realIban)
        } else {
            onTextChangedListener?.invoke(editable.toString())
        }
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        isPasting = id == android.R.id.paste
        return super.onTextContextMenuItem(id)
    }
}
