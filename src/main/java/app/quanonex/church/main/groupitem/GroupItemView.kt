/*
 * Base for group list cells. Each subclass adds its layout, then updateWith fills it from a Group,
 * a nullable thumbnail and a selected flag. Both helpers give every subclass the same image
 * fallback and selected text colour, and subclasses call them from updateWith and setSelected.
 */
package app.quanonex.church.main.groupitem

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.glide.loadThumbnail
import app.quanonex.church.common.extension.widget.setTextColorFromResource
import app.quanonex.church.model.Group
import com.bumptech.glide.load.model.GlideUrl

abstract class GroupItemView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(
  context,
  attrs,
  defStyleAttr
) {

  abstract fun updateWith(group: Group, thumbnail: GlideUrl?, selected: Boolean)

  /**
   * Shows either the image or the placeholder, never both. The callback passed to loadThumbnail
   * hides the image and shows the placeholder again.
   */
  fun loadImageIfPossible(imageView: ImageView, thumbnail: GlideUrl?, imageViewPlaceHolder: ImageView) {
    imageView.isVisible  = thumbnail != null
    imageViewPlaceHolder.isVisible = thumbnail == null
    if (thumbnail == null) return
    imageView.loadThumbnail(thumbnail, true) {
      imageView.isGone = true
      imageViewPlaceHolder.isVisible = true
    }
  }

  fun toggleSelectedState(textView: TextView) {
    // Reads this view's own isSelected, so call it after setSelected has updated that flag.
    textView.setTextColorFromResource(if (isSelected) R.color.churchSpecificColor else R.color.grey_1)
  }
}
