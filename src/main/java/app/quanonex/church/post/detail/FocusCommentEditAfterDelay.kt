/*
 * Suspends for 200 ms, then focuses the comment edit text and shows the keyboard, so it must be
 * called from a coroutine.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.ui.BetterEditText
import kotlinx.coroutines.delay

internal suspend fun PostDetailViewImpl.focusCommentEditAfterDelay() {
	delay(200)
	findViewById<BetterEditText>(R.id.commentEditText).requestFocusAndShowKeyboard()
}
