/*
 * A frame view that adds a fixed layout when it is built and passes any click listener on to the
 * image button inside it.
 */
package app.quanonex.church.main.groupitem

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview

class CreateGroupItemView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  init {
    addSubview(R.layout.view_create_group_item)
  }

  /**
   * The frame's own listener is never set. The button must already exist, which the layout added
   * in init provides.
   */
  override fun setOnClickListener(listener: OnClickListener?) {
    findViewById<AppCompatImageButton>(R.id.imageButton).setOnClickListener(listener)
  }
}
