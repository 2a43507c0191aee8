/*
 * Keeps the caller's full text and, just before each draw, rebuilds the shown text so it fits in
 * maxLines with a trailing ellipsis, then optionally linkifies it. onTextChanged records any
 * outside setText as fullText and marks the view stale, and setMaxLines marks it stale too. onDraw
 * then runs updateTextIfNeeded, and isProgrammaticChange keeps its own setText calls from
 * overwriting fullText. When BetterLinkMovementMethod is installed, touches go to it, which sends
 * link taps, link long-presses (copy with a toast) and plain taps to their listeners.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannedString
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.copyToClipboardAndShowToast
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.markwon.initialiseMarkwon
import app.quanonex.church.common.extension.widget.setTextColor
import app.quanonex.church.common.extension.widget.stripUnderlines
import app.quanonex.church.common.ui.android.BetterLinkMovementMethod
import app.quanonex.church.model.Position
import com.google.android.material.textview.MaterialTextView
import kotlin.math.max

class BetterTextView
@JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
                          defStyleAttr: Int = 0):
    MaterialTextView(context, attributeSet, defStyleAttr) {

    var isLinkifyEnabled = false

    private var isMarkdownSupported = false

    // Set around each internal setText or linkify so onTextChanged neither replaces fullText with
    // a trimmed copy nor marks the view stale again.
    private var isProgrammaticChange = false

    // True when fullText or maxLines changed since the last draw; updateTextIfNeeded clears it.
    private var isStale = false

    var ellipsis: CharSequence = "..."

    var ellipsisColor: Int? = null

    var canClickLinks = true

    var lastTouchDownPosition = Position(0F, 0F)
        private set

    // Untrimmed text as last set from outside; trimming always measures and cuts from this, never
    // from what is shown.
    private var fullText: CharSequence = SpannedString("")

    // Captures any text the superclass constructor already applied and forces the first draw to
    // lay it out.
    init {
        fullText = text
        isStale = true
    }

    private val betterLinkMovementMethod: BetterLinkMovementMethod by lazy {
        BetterLinkMovementMethod().apply {
            setOnLinkClickListener {
                _, _ ->
                    !canClickLinks
            }
            setOnLinkLongClickListener { _, link ->
                context.copyToClipboardAndShowToast(this@BetterTextView.getString(R.string.link),
                    link)
                true
            }
        }
    }

    private val markwon by lazy {
        initialiseMarkwon(context, this)
    }

    // Measures at the view's content width (width minus horizontal padding), so the line count
    // only means something once the view has been laid out.
    private fun createLayout(text: CharSequence) =
        if (Build.VERSION.SDK_INT >= 23) {
            StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                this.paint,
                this.width - this.paddingLeft - this.paddingRight)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
        } else {
            StaticLayout(
                text,
                this.paint,
                this.width - this.paddingLeft - this.paddingRight,
                Layout.Alignment.ALIGN_NORMAL,
                this.lineSpacingMultiplier,
                this.lineSpacingExtra,
                false)
        }

    // Falls back to the current text color when no ellipsisColor is given.
    private fun updateEllipsisTextColor() {
        val targetEllipsisTextColor = ellipsisColor ?: this.currentTextColor
        setTextColor(arrayOf(ellipsis.toString()), targetEllipsisTextColor)
    }

    private fun updateTextIfNeeded() {
        if (!isStale) {
            return
        }

        // Restores the full text first, so an older ellipsized version does not linger after
        // maxLines grows or the text changes.
        if (!TextUtils.equals(text, fullText)) {
            isProgrammaticChange = true
            setText(fullText)
            isProgrammaticChange = false
        }

        if (maxLines != -1) {
            val layout = createLayout(fullText)
            if (layout.lineCount > this.maxLines) {
                // Offset just past the last allowed line, for example 58 when maxLines is 2 and
                // the second line ends at character 58.
                val lastCharShown = layout.getLineEnd(maxLines - 1)
                var shownText: CharSequence = fullText.subSequence(0, lastCharShown)
                // Drop trailing words until the text plus ellipsis fits in maxLines
                while (true) {
                    val textWithEllipsis = TextUtils.concat(shownText, ellipsis)
                    if (createLayout(textWithEllipsis).lineCount <= maxLines) break

                    // Cuts at the later of the last space or newline, so "one two three" becomes
                    // "one two" and each pass drops one word.
                    val lastSpaceIndex = max(
                        shownText.lastIndexOf(' '),
                        shownText.lastIndexOf("\n")
                    )

                    // With no break left (one long word), the loop stops and the ellipsis is added
                    // even if it still overflows.
                    if (lastSpaceIndex == -1) break
                    shownText = shownText.subSequence(0, lastSpaceIndex)
                }
                val textWithEllipsis = TextUtils.concat(shownText, ellipsis)
                isProgrammaticChange = true
                setText(textWithEllipsis)
                this.updateEllipsisTextColor()
                isProgrammaticChange = false
            }
        }

        // Linkify may set the text again; that copy is not the full text either.
        if (isLinkifyEnabled) {
            isProgrammaticChange = true
            this.linkify()
            isProgrammaticChange = false
        }
        isStale = false
    }

    @Override
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Stores the coordinates of every event that reaches here, not only down events.
        lastTouchDownPosition = Position(x = event!!.x, y = event.y)
        val text = text

        // With the link movement method and spannable text, super is skipped; the event counts as
        // consumed if the method handles it or any click listener is set.
        return if (movementMethod is BetterLinkMovementMethod &&
            text is Spannable) {
            movementMethod.onTouchEvent(this, text, event) ||
                    this.hasOnClickListeners()
        } else {
            super.dispatchTouchEvent(event)
        }
    }

    // Any ellipsis sequence in the shown text counts, including one that was already part of the
    // text.
    fun isEllipsized(): Boolean {
        return text.contains(ellipsis)
    }

    fun linkify() {
        try {
            // Markdown text skips Linkify and keeps the link spans it already has.
            if (!isMarkdownSupported) {
                Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
            }

            movementMethod = if (this.canClickLinks) {
                this.betterLinkMovementMethod
            } else {
                null
            }
            stripUnderlines()
        } catch (iooBE: java.lang.IndexOutOfBoundsException) {
            iooBE.printStackTrace()
        }
    }

    @Override
    override fun onDraw(canvas: Canvas?) {
        // Trimming is put off until drawing, when the view's width is known.
        updateTextIfNeeded()
        super.onDraw(canvas)
    }

    @Override
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int,
                               lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (!isProgrammaticChange) {
            fullText = text!!
        }
        // Outside changes mark the text stale; internal ones leave the flag false.
        isStale = !isProgrammaticChange
    }

    override fun setMaxLines(maxlines: Int) {
        super.setMaxLines(maxlines)

        isStale = true
    }

    @Override
    override fun setOnClickListener(listener: View.OnClickListener?) {
        super.setOnClickListener(listener)
        // Plain taps handled by the link movement method reach the same listener, because
        // dispatchTouchEvent does not call super while it is active.
        betterLinkMovementMethod.setOnTextClickListener { view: TextView ->
            listener?.onClick(view)
        }
    }

    fun setText(text: CharSequence?, isMarkdownSupported: Boolean) {
        this.isMarkdownSupported = isMarkdownSupported
        // Null text is passed on unchanged, even when markdown is enabled.
        setText(if (text != null &&
            isMarkdownSupported) markwon.toMarkdown(text.toString()) else text)
    }
}
