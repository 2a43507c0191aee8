/*
 * A group cell with an indicator view. updateWith sets the title and the image, then calls
 * updateIndicator, which paints the indicator background and calls setSelected so the title is
 * recoloured. hideIndicator makes the indicator transparent until the next updateIndicator call
 * paints it again.
 */
package app.quanonex.church.main.groupitem

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.ui.donkey.BadgeView
import app.quanonex.church.model.Group
import com.bumptech.glide.load.model.GlideUrl

class StickyMyChurchGroupItemView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : GroupItemView(context, attrs, defStyleAttr) {

  init {
    addSubview(R.layout.view_sticky_my_church_group_item)
  }

  fun hideIndicator() {
    findViewById<View>(R.id.stickyMyChurchGroupIndicatorView).setBackgroundColor(Color.TRANSPARENT)
  }

  var badgeNumber: Int
    get() = findViewById<BadgeView>(R.id.stickyMyChurchGroupItemBadgeView).number
    set(value) {
      findViewById<BadgeView>(R.id.stickyMyChurchGroupItemBadgeView).number = value
    }

  override fun updateWith(
    group: Group,
    thumbnail: GlideUrl?,
    selected: Boolean
  ) {
    findViewById<TextView>(R.id.stickyMyChurchGroupTitleTextView).text = group.name
    val imageView = findViewById<AppCompatImageView>(R.id.stickyMyChurchGroupImageView)
    val imageViewPlaceHolder = findViewById<AppCompatImageView>(R.id.stickyMyChurchGroupImageViewPlaceHolder)
    loadImageIfPossible(imageView, thumbnail, imageViewPlaceHolder)
    updateIndicator(selected)
  }

  fun updateIndicator(selected: Boolean) {
    // One branch passes a colour and the other a drawable, and setBackgroundResource takes either.
    // For example, selected = false gives the gradient drawable.
    val resource = if (selected) R.color.churchSpecificColor else R.drawable.ic_hide_text_gradient
    findViewById<View>(R.id.stickyMyChurchGroupIndicatorView).setBackgroundResource(resource)
    // Runs after the background change, so the title colour follows the same flag.
    setSelected(selected)
  }

  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)
    val textView = findViewById<TextView>(R.id.stickyMyChurchGroupTitleTextView)
    toggleSelectedState(textView)
  }
}
