/*
 * A plain group cell. updateWith shows the thumbnail or the placeholder, sets the group name and
 * then the selected state, and setSelected recolours the name whenever the selection changes,
 * whoever calls it. badgeNumber and childrenAlpha reach straight into child views found by id, so
 * they only work once init has added the layout.
 */
package app.quanonex.church.main.groupitem

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.ui.donkey.BadgeView
import app.quanonex.church.model.Group
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl

class NormalGroupItemView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : GroupItemView(context, attrs, defStyleAttr) {

  /**
   * Backed by the badge view itself, so no value is stored in this class.
   */
  var badgeNumber: Int
    get() = findViewById<BadgeView>(R.id.normalGroupItemBadgeView).number
    set(value) {
      findViewById<BadgeView>(R.id.normalGroupItemBadgeView).number = value
    }

  /**
   * The field only records the last value set. The frame's own alpha is left alone, so dimming
   * applies only to the badge, both images and the text.
   */
  var childrenAlpha = 1f
    set(value) {
      field = value
      findViewById<BadgeView>(R.id.normalGroupItemBadgeView).alpha = value
      findViewById<AppCompatImageView>(R.id.imageView).alpha = value
      findViewById<AppCompatImageView>(R.id.imageViewPlaceHolder).alpha = value
      findViewById<MaterialTextView>(R.id.textView).alpha = value
    }

  init {
    addSubview(R.layout.view_normal_group_item)
  }

  public override fun updateWith(
    group: Group,
    thumbnail: GlideUrl?,
    selected: Boolean
  ) {
    val imageView = findViewById<AppCompatImageView>(R.id.imageView)
    val imageViewPlaceHolder = findViewById<AppCompatImageView>(R.id.imageViewPlaceHolder)
    loadImageIfPossible(imageView, thumbnail, imageViewPlaceHolder)
    findViewById<MaterialTextView>(R.id.textView).text = group.name
    this.isSelected = selected
  }

  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)
    val textView = findViewById<MaterialTextView>(R.id.textView)
    toggleSelectedState(textView)
  }
}
