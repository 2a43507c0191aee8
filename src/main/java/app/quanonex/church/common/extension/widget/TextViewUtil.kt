package app.quanonex.church.common.extension.widget

import android.graphics.Typeface
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.text.toSpannable

import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.setSpan
import app.quanonex.church.common.ui.android.BetterClickableSpan
import app.quanonex.church.common.ui.android.BetterURLSpan

/**
 * Get if [TextView] uses all caps filter
 */
var TextView.allCaps
    get() = filters.find { it is InputFilter.AllCaps } != null

    /**
     * Let [TextView] be all caps
     */
    set(capitalize) {
        if (capitalize) {
            // This appends without checking for an existing AllCaps filter, so setting true twice
            // adds two.
            filters = filters.copyOf(filters.size+1).apply {
                set(lastIndex, InputFilter.AllCaps())
            }
        } else {
            // This drops every AllCaps filter and keeps the other filters in their order.
            filters = filters
                .filter {
                    it !is InputFilter.AllCaps
                }
                .toTypedArray()
        }
    }

/**
 * Get [TextView] maximumLength property by reading length filters.
 * Currently only the first length filter is used which should be ok.
 */
var TextView.maxLength: Int
    get() {
        // Only the first LengthFilter is read. With no length filter, the getter returns
        // Int.MAX_VALUE.
        filters.find { it is InputFilter.LengthFilter }?.let { filter ->
            if (filter is InputFilter.LengthFilter) {
                return filter.max
            }
        }
        return Int.MAX_VALUE
    }

    /**
     * Max length can be set by removing all current length filters and adding a new one.
     */
    set(maximumLength) {
        // Remove all length filters
        filters = filters.filter { it !is InputFilter.LengthFilter }.toTypedArray()

        // Add new length filter
        filters = filters
            .copyOf(filters.size+1)
            .apply {
                set(lastIndex, InputFilter.LengthFilter(maximumLength))
            }
    }

/**
 * Make list of String bold
 */
fun TextView.makeBold(vararg boldTexts: String) {
    // Wrapping the current text keeps any spans it already has.
    val spannableText = SpannableString(text)

    boldTexts.forEach { target ->
        spannableText.setSpan(target, StyleSpan(Typeface.BOLD))
    }
    // With SPANNABLE, the view holds a SpannableString, so later helpers such as
    // removeClickableSpans can edit its spans in place.
    setText(spannableText, TextView.BufferType.SPANNABLE)
}

/**
 * Make list of [ClickableLink] clickable
 */
fun TextView.makeClickable(vararg links: ClickableLink) {
    val spannableText = SpannableString(text)

    links.forEach { target ->
        spannableText.setSpan(target.text, BetterClickableSpan(target.onClickListener))
    }
    setText(spannableText, TextView.BufferType.SPANNABLE)
    // Without LinkMovementMethod, taps on the clickable spans do nothing.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Remove clickable spans and color list of String as disabled
 */
fun TextView.makeDisabled(disabledTexts: Array<String>, @ColorInt disabledTextColor: Int) {
    // This must run before the text is copied below. It only changes the view when the view's text
    // is already a SpannableString, as after makeClickable.
    removeClickableSpans(this)
    val spannableText = SpannableString(text)

    disabledTexts.forEach { target ->
        spannableText.setSpan(
            text = target,
            span = ForegroundColorSpan(disabledTextColor)
        )
    }
    setText(spannableText, TextView.BufferType.SPANNABLE)
}

/**
 * Make list of [UrlLink] clickable urls
 */
fun TextView.makeUrl(vararg links: UrlLink) {
    val spannableText = SpannableString(text)

    links.forEach { target ->
        spannableText.setSpan(target.text, BetterURLSpan(target.url))
    }
    setText(spannableText, TextView.BufferType.SPANNABLE)
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Removes clickable spans
 */
private fun removeClickableSpans(view: TextView) {
    val text: CharSequence = view.text
    val spannable: Spannable = text.toSpannable()
    // Only BetterClickableSpan instances are removed. Other clickable spans stay.
    val spans: Array<BetterClickableSpan> = spannable.getSpans(
        0,
        view.text.length,
        BetterClickableSpan::class.java
    )
    for (span in spans) {
        spannable.removeSpan(span)
    }
}

/**
 * Set text with a leading margin
 */
fun TextView.setLeadingMargin(text: String, margin: Int) {
    val spannableText = SpannableString(text)

    // The margin indents only the first line. Following lines get 0.
    spannableText.setSpan(text, LeadingMarginSpan.Standard(margin, 0))
    setText(spannableText, TextView.BufferType.SPANNABLE)
}

/**
 * Set color on part of text
 */
fun TextView.setTextColor(texts: Array<String>, @ColorInt textColor: Int) {
    val spannableText = SpannableString(text)

    texts.forEach { target ->
        spannableText.setSpan(
            text = target,
            span = ForegroundColorSpan(textColor)
        )
    }
    setText(spannableText)
}

/**
 * Set color on text from resources
 */
fun TextView.setTextColorFromResource(@ColorRes colorRes: Int) {
    // This resolves to the framework setTextColor(Int), not the Array overload above.
    setTextColor(color(colorRes))
}

/**
 * Strip underlines from TextView using a URLSpan.
 */
fun TextView.stripUnderlines() {
    try {
        // The view's own Spannable text is edited in place. Any other text is copied and set back
        // further down.
        val spannable = this.getText() as? Spannable ?: SpannableString(text)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in spans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            // Each URLSpan becomes a BetterURLSpan with the same URL over the same range.
            val urlSpan = BetterURLSpan(span.url)
            spannable.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Text the view already holds as Spannable is not set again.
        if (this.text !is Spannable) {
            this.setText(spannable, TextView.BufferType.SPANNABLE)
        }
    } catch (e: IndexOutOfBoundsException) {
    }
}
