/*
 * Binds one event row of a list. `updateWith` fills, in a fixed order, the group thumbnail or its
 * placeholder, the title with an attachments icon, a "day N of M" label for multi-day events, a
 * time label, the group name and a location line. Taps on the group image or name are passed to
 * the two nullable callbacks, and those taps do nothing while the callbacks are unset. A tap on
 * the location opens a maps chooser and a long press copies the location. Every view is looked up
 * with `findViewById` on each bind instead of being cached.
 */
package app.quanonex.church.events

import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.chooseActivityIfPossible
import app.quanonex.church.common.extension.android.copyToClipboardAndShowToast
import app.quanonex.church.common.extension.android.ShowMapsIntent
import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.datetime.localTimeRangeToShortStyleString
import app.quanonex.church.common.extension.datetime.toShortStyleString
import app.quanonex.church.common.extension.glide.loadThumbnail
import app.quanonex.church.common.extension.widget.recyclerview.colorStateList
import app.quanonex.church.common.extension.widget.recyclerview.context
import app.quanonex.church.common.extension.widget.recyclerview.getString
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.model.hasDurationOfMultipleDays
import app.quanonex.church.model.isHome

import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl

import com.google.android.material.textview.MaterialTextView

class EventRowViewHolder(val containerView: View) : BetterViewHolder(containerView) {

    var onGroupImageClicked: ((Group) -> Unit)? = null

    var onGroupNameClicked: ((Group) -> Unit)? = null

    init {
        // Tapping the inner button forwards to the row's own click handling, so the button and the
        // rest of the row behave the same.
        containerView.findViewById<View>(R.id.eventRowButton).setOnClickListener { itemView.callOnClick() }
    }

    /**
     * Chooses one label. All-day events show the all-day text. A single-day event shows its
     * start–end range. A multi-day event shows "from start" on its first day, "to end" on its last
     * day and the all-day text on the days in between. For example, with a total of 2, index 0
     * gives "from", index 2 gives "to" and index 1 gives all-day.
     */
    private fun setTime(event: Event) {
        val eventStart = event.start.toLocalTime()
        val eventEnd = event.end.toLocalTime()
        val isAllDay = event.isAllDay
        val isFirstDay = event.numberOfDaysFromInitialStart == 0
        // The day counters are zero-based, so the last day is the one whose index equals the
        // total.
        val isEnd = event.numberOfDaysFromInitialStart == event.totalNumberOfDaysFromInitialStart

        containerView.findViewById<MaterialTextView>(R.id.eventTimeTextView).text = when {
            isAllDay -> getString(R.string.agenda_all_day)

            // The first-day branch is checked before the last-day branch, so if both hold, as with
            // a total of 0, "from" wins.
            event.hasDurationOfMultipleDays && isFirstDay ->
                "${getString(R.string.from)} ${eventStart.toShortStyleString(context)}"

            event.hasDurationOfMultipleDays && isEnd ->
                "${getString(R.string.to)} ${eventEnd.toShortStyleString(context)}"

            event.hasDurationOfMultipleDays ->
                getString(R.string.agenda_all_day)

            else -> (eventStart..eventEnd).localTimeRangeToShortStyleString(context)
        }
    }

    private fun copyLocationAndNotify(location: String) {
        context.copyToClipboardAndShowToast(location, location)
    }

    private fun openMaps(location: String) {
        context.chooseActivityIfPossible(
            ShowMapsIntent(location),
            getString(R.string.open_address, location)
        )
    }

    /**
     * Shows the thumbnail only when `fileUrl` returns a URL for the thumbnail key; `fileUrl` is
     * called with null when the group or its image is missing. Otherwise the placeholder is shown.
     * The image container reacts to taps only for a non-null group that is not home.
     */
    private fun loadImageIfPossible(group: Group?, fileUrl: (String?) -> GlideUrl?) {
        // The error itself is not used; any failed load swaps the image back to the placeholder.
        fun onGroupImageLoadFailed(error: GlideException) {
            containerView.findViewById<AppCompatImageView>(R.id.eventGroupImageView).visibility = View.GONE
            containerView.findViewById<AppCompatImageView>(R.id.eventGroupImageViewPlaceHolder).visibility =
                View.VISIBLE
        }

        val thumbnailKey = group?.image?.thumbnailKey
        val thumbnailFile = fileUrl(thumbnailKey)
        val thumbnailIsAvailable = thumbnailFile != null
        val onGroupImageClickListener = if (group != null && !group.isHome()) {
            View.OnClickListener { onGroupImageClicked?.invoke(group) }
        } else {
            null
        }

        containerView.findViewById<AppCompatImageView>(R.id.eventGroupImageView).apply {
            visibility = if (thumbnailIsAvailable) View.VISIBLE else View.GONE
        }

        containerView.findViewById<AppCompatImageView>(R.id.eventGroupImageViewPlaceHolder).apply {
            visibility = if (!thumbnailIsAvailable) View.VISIBLE else View.GONE
        }

        containerView.findViewById<FrameLayout>(R.id.eventGroupImageViewContainer).apply {
            setOnClickListener(onGroupImageClickListener)
            // `setOnClickListener` marks a view clickable even when given null, so clickability is
            // set again here to match whether a listener exists.
            isClickable = onGroupImageClickListener != null
        }

        // Returning here means no load is started when there is no URL; the visibility and click
        // state above are already set for that case.
        if (!thumbnailIsAvailable) return

        containerView.findViewById<AppCompatImageView>(R.id.eventGroupImageView).loadThumbnail(
            thumbnailFile,
            true,
            onFailure = ::onGroupImageLoadFailed
        )
    }

    /**
     * Shifts the zero-based counters to one-based for display, so index 1 of total 2 reads as day
     * 2 of 3. The text is set even when the view is hidden.
     */
    private fun setDayOfDays(event: Event) {
        val current = event.numberOfDaysFromInitialStart + 1
        val total = event.totalNumberOfDaysFromInitialStart + 1

        containerView.findViewById<MaterialTextView>(R.id.eventDayOfDaysTextView).apply {
            text = getString(R.string.day_of_days, current, total)
            visibility = if (event.hasDurationOfMultipleDays) View.VISIBLE else View.GONE
        }
    }

    /**
     * The name is shown only when `isShowingForAll` is true, and a tap reaches the callback only
     * when the group is non-null.
     */
    private fun setGroupName(group: Group?, isShowingForAll: Boolean) {
        containerView.findViewById<MaterialTextView>(R.id.eventGroupNameTextView).apply {
            text = group?.name
            visibility = if (isShowingForAll) View.VISIBLE else View.GONE
            text = group?.name
            setTextColor(colorStateList(R.color.selector_link))
            setOnClickListener {
                if (group != null) onGroupNameClicked?.invoke(group)
            }
        }
    }

    /**
     * The line is hidden when the location is null or blank. A tap opens a maps chooser titled
     * with the address. A long press copies the location and returns true in every case, so the
     * press is always consumed.
     */
    private fun setLocation(event: Event) {
        val location = event.location
        containerView.findViewById<MaterialTextView>(R.id.eventLocationTextView).apply {
            text = location
            visibility = if (location.isNotNullOrBlank()) View.VISIBLE else View.GONE
            setOnClickListener {
                if (location != null) openMaps(location)
            }
            setOnLongClickListener {
                if (location != null) {
                    copyLocationAndNotify(location)
                }
                true
            }
        }
    }

    /**
     * The attachments icon is shown when the event has at least one PDF.
     */
    private fun setTitle(event: Event) {
        containerView.findViewById<MaterialTextView>(R.id.eventTitleTextView).apply {
            val hasAttachments = event.pdfs.isNotEmpty()
            containerView.findViewById<AppCompatImageView>(R.id.eventAttachmentsImageView).visibility =
                if (hasAttachments) View.VISIBLE else View.GONE
            text = event.title
        }
    }

    /**
     * Every call resets every part of the row, which is required because a reused holder must not
     * keep the state of its previous event.
     */
    fun updateWith(
        event: Event,
        group: Group?,
        fileUrl: (String?) -> GlideUrl?,
        isShowingForAll: Boolean
    ) {
        loadImageIfPossible(group, fileUrl)
        setTitle(event)
        setDayOfDays(event)
        setTime(event)
        setGroupName(group, isShowingForAll)
        setLocation(event)
    }
}
