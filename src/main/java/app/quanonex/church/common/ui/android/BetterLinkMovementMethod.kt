/*
 * Tracks one press at a time. ACTION_DOWN either finds a clickable span under the finger,
 * remembers it and schedules a long-press check, or marks a press on plain text. ACTION_UP cancels
 * the pending check and either clicks the span, if the finger is still on it and no long press
 * fired, or reports a text tap. Moving off the span or a cancel drops the press. The long-press
 * runnable runs on the main looper and shares pressedSpan, longPressed and longPressRunnable with
 * the touch handler.
 */
package app.quanonex.church.common.ui.android

import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * A link movement method that reports taps and long presses on links. A listener returning true
 * has handled the link; false lets the span's own click (opening the URL) run. A tap on the text
 * outside any link goes to the text click listener.
 */
class BetterLinkMovementMethod : LinkMovementMethod() {

    private var onLinkClickListener: ((TextView, String) -> Boolean)? = null
    private var onLinkLongClickListener: ((TextView, String) -> Boolean)? = null
    private var onTextClickListener: ((TextView) -> Unit)? = null
    private var textPressed = false
    private val handler = Handler(Looper.getMainLooper())
    private var pressedSpan: ClickableSpan? = null
    /**
     * Set by the long-press runnable and read at ACTION_UP, so a press that already fired as a
     * long press is not also clicked.
     */
    private var longPressed = false
    private var longPressRunnable: Runnable? = null

    fun setOnLinkClickListener(listener: ((TextView, String) -> Boolean)?) {
        onLinkClickListener = listener
    }

    fun setOnLinkLongClickListener(listener: ((TextView, String) -> Boolean)?) {
        onLinkLongClickListener = listener
    }

    fun setOnTextClickListener(listener: ((TextView) -> Unit)?) {
        onTextClickListener = listener
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                textPressed = false
                val span = spanAt(widget, buffer, event)
                if (span == null) {
                    // A press outside the links; its ACTION_UP is a tap on the text.
                    textPressed = true
                    return false
                }
                pressedSpan = span
                longPressed = false
                val runnable = Runnable {
                    longPressed = true
                    val handled = onLinkLongClickListener?.invoke(widget, linkOf(widget, buffer, span)) ?: false
                    // With no long-click listener, or one that returns false, the widget's own
                    // long-click handling runs.
                    if (!handled) widget.performLongClick()
                }
                longPressRunnable = runnable
                // Waits the system long-press timeout; ACTION_UP, leaving the span or
                // ACTION_CANCEL removes the runnable before it fires.
                handler.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
                return true
            }
            MotionEvent.ACTION_UP -> {
                cancelLongPress()
                val span = pressedSpan
                pressedSpan = null
                if (span == null) {
                    val isTextClick = textPressed && onTextClickListener != null
                    textPressed = false
                    if (isTextClick) onTextClickListener?.invoke(widget)
                    // The up event counts as consumed only when a text click listener actually
                    // ran.
                    return isTextClick
                }
                // A link is clicked only if the finger lifts over the same span it went down on.
                if (!longPressed && span == spanAt(widget, buffer, event)) {
                    val handled = onLinkClickListener?.invoke(widget, linkOf(widget, buffer, span)) ?: false
                    if (!handled) span.onClick(widget)
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the press is dropped, the later ACTION_UP takes the no-span branch.
                // textPressed was reset on ACTION_DOWN, so nothing fires.
                if (pressedSpan != null && pressedSpan != spanAt(widget, buffer, event)) {
                    cancelLongPress()
                    pressedSpan = null
                }
                return pressedSpan != null
            }
            MotionEvent.ACTION_CANCEL -> {
                cancelLongPress()
                pressedSpan = null
                textPressed = false
                return false
            }
        }
        return false
    }

    private fun cancelLongPress() {
        longPressRunnable?.let { handler.removeCallbacks(it) }
        longPressRunnable = null
    }

    /**
     * A URLSpan gives its URL. Any other clickable span gives the text it covers, or the whole
     * widget text when that range is empty.
     */
    private fun linkOf(widget: TextView, buffer: Spannable, span: ClickableSpan): String =
        (span as? URLSpan)?.url
            ?: buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString()
                .ifEmpty { widget.text.toString() }

    private fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): ClickableSpan? {
        val layout = widget.layout ?: return null
        // Moves from view coordinates to layout coordinates by removing the padding and adding the
        // scroll.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        // Beyond either end of a line there is no link, because getOffsetForHorizontal would
        // otherwise snap to the nearest character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        return buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }
}
