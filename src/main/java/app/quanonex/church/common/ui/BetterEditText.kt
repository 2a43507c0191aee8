package app.quanonex.church.common.ui

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import com.google.android.material.textfield.TextInputEditText

/**
 * An edit text that reports text changes, focus changes and editor actions through plain
 * functions, can mark the web links typed into it and, when allowed, opens a link that is tapped.
 */
open class BetterEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {

    var onTextChangedListener: ((String) -> Unit)? = null

    var onFocusChangedListener: ((View, Boolean) -> Unit)? = null
        set(value) {
            field = value
            setOnFocusChangeListener(value?.let { listener -> OnFocusChangeListener { view, hasFocus -> listener(view, hasFocus) } })
        }

    /**
     * The action is not consumed, so the keyboard's default (next field, close) still happens.
     */
    var onEditorActionListener: ((actionId: Int, event: KeyEvent?) -> Unit)? = null
        set(value) {
            field = value
            setOnEditorActionListener(value?.let { listener ->
                OnEditorActionListener { _, actionId, event ->
                    listener(actionId, event)
                    false
                }
            })
        }

    var isLinkifyEnabled = false
        set(value) {
            field = value
            text?.let { linkify(it) }
        }

    var canClickLinks = true

    private var isLinkifying = false

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isLinkifying || s == null) return
                if (isLinkifyEnabled) linkify(s)
                onTextChangedListener?.invoke(s.toString())
            }
        })
    }

    /**
     * Setting the text it already holds (null counts as empty, as EditText shows it) does nothing: screens redraw their fields from the
     * controller after every change, and setting it again would report that change once more
     * and move the cursor to the start.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        if ((text ?: "").toString() == this.text?.toString()) return
        super.setText(text, type)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (canClickLinks && event.action == MotionEvent.ACTION_UP) {
            val layout = layout
            val text = text
            if (layout != null && text != null) {
                val x = event.x.toInt() - totalPaddingLeft + scrollX
                val y = event.y.toInt() - totalPaddingTop + scrollY
                val line = layout.getLineForVertical(y)
                val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                val link = if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) null
                else text.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
                if (link != null) {
                    link.onClick(this)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun linkify(text: Spannable) {
        isLinkifying = true
        try {
            text.getSpans(0, text.length, URLSpan::class.java).forEach { text.removeSpan(it) }
            if (isLinkifyEnabled) Linkify.addLinks(text, Linkify.WEB_URLS)
        } finally {
            isLinkifying = false
        }
    }
}
