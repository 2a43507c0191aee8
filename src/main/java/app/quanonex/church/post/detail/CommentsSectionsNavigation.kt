package app.quanonex.church.post.detail

import android.view.View
import android.view.ViewTreeObserver
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.requestFocusAndShowKeyboard
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.widget.BetterNestedScrollView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Navigation to the comments-section of the post-detail-page, optionally opening the keyboard first. */
@Suppress("FunctionName")
internal fun CommentsSectionNavigation(
  isKeyboardVisible: Boolean,
  impl: PostDetailViewImpl,
) {
  // Begin opening soft keyboard to enter a comment
  if (isKeyboardVisible) {
    // The field is looked up only when the keyboard was requested, so the layout needs it only in
    // that case.
    val commentEditText = impl.findViewById<BetterEditText>(R.id.commentEditText)
    commentEditText.requestFocusAndShowKeyboard()
  }

  // Scroll to comments-view
  val recyclerView = impl.findViewById<EasyRecyclerView>(R.id.commentsRecyclerView)
  // Scrolling waits for a layout pass so that the divider's y reflects the laid-out comments.
  recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
      // Runs as a coroutine on the main thread so that onGlobalLayout returns at once instead of
      // blocking layout for the delay.
      impl.launch(Dispatchers.Main) {
        delay(500) // Wait before scrolling to the comments divider
        val scrollView = impl.findViewById<BetterNestedScrollView>(R.id.postDetailNestedScrollView)
        // The divider's y is its offset in its parent, cut to whole pixels for smoothScrollTo.
        scrollView.smoothScrollTo(0, impl.findViewById<View>(R.id.postDetailCommentsDivider1).y.toInt())
      }
      // Removed on the first callback, so one delayed scroll is scheduled; otherwise every later
      // layout would launch another.
      impl.findViewById<EasyRecyclerView>(R.id.commentsRecyclerView).viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
  })
}
