/*
 * Binds one group row of the notification settings list: a thumbnail or placeholder image, the
 * group name as the title, and a checked state. The adapter calls updateWith for each row and
 * reads or sets onCheckedChangeListener, which is passed straight through to the row's
 * SettingView. setPlaceHolder is the single place that switches the image between thumbnail mode
 * and placeholder mode, and both the load path and the failure path go through it.
 */
package app.quanonex.church.settings.notification

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.glide.loadThumbnail
import app.quanonex.church.common.extension.widget.recyclerview.colorStateList
import app.quanonex.church.common.extension.widget.recyclerview.drawable
import app.quanonex.church.common.ui.SettingView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Group
import app.quanonex.church.model.thumbnailKey
import com.bumptech.glide.load.model.GlideUrl

class NotificationGroupSettingViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    /**
     * Looked up with findViewById on every access rather than cached, so each read walks the row's
     * view tree.
     */
    private val settingsImageView: AppCompatImageView
        get() = containerView.findViewById(R.id.settingsImageView)

    private val notificationGroupSettingView: SettingView
        get() = containerView.findViewById(R.id.notificationGroupSettingView)

    init {
        settingsImageView.visibility = View.VISIBLE
    }

    var onCheckedChangeListener
        get() = notificationGroupSettingView.onCheckedChangeListener
        set(value) { notificationGroupSettingView.onCheckedChangeListener = value }

    fun updateWith(
        group: Group,
        isEnabled: Boolean,
        fileUrl: (String) -> GlideUrl?
    ) {
        val thumbnailKey = group.thumbnailKey
        // Clears any placeholder left from an earlier bind of this holder before the new load
        // starts, so a recycled row does not show a stale icon over the thumbnail.
        setPlaceHolder(hasThumbnail = true)
        if (thumbnailKey != null) {
            // Falls back to the placeholder when the thumbnail fails to load
            settingsImageView.loadThumbnail(fileUrl(thumbnailKey), true) {
                setPlaceHolder(hasThumbnail = false)
            }
        } else {
            setPlaceHolder(hasThumbnail = false)
        }

        notificationGroupSettingView.title = group.name
        notificationGroupSettingView.isChecked = isEnabled
    }

    /**
     * True clears the background, tint and drawable and uses FIT_CENTER so the loaded image fills
     * the view. False draws the white-tinted group icon, centred, over the picture placeholder
     * background.
     */
    private fun setPlaceHolder(hasThumbnail: Boolean = false) {
        settingsImageView.background = if (hasThumbnail) null else drawable(R.drawable.ic_picture_placeholder)
        settingsImageView.imageTintList = if (hasThumbnail) null else colorStateList(R.color.white)
        settingsImageView.scaleType = if (hasThumbnail) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_INSIDE
        settingsImageView.setImageDrawable(if (hasThumbnail) null else drawable(R.drawable.ic_group_placeholder))
    }
}
