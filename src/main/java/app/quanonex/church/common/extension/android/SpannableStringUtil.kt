/*
 * Attaches a span to a SpannableString, either as a leading margin over the first text.length
 * characters or as an appearance span over the first match of text.
 */
package app.quanonex.church.common.extension.android

import android.text.SpannableString
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.UpdateAppearance

inline fun SpannableString.setSpan(text: String, span: LeadingMarginSpan) {
    setSpan(span, 0, text.length, 0)
}

inline fun SpannableString.setSpan(text: String, span: UpdateAppearance, ignoreCase: Boolean = false) {
    // indexOf finds only the first occurrence, and with ignoreCase "Abc" also matches "abc".
    val i = indexOf(text, ignoreCase = ignoreCase)
    setSpan(span, i, i + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
