package app.quanonex.church.events

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.R
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.main.calendar.CalendarView
import app.quanonex.church.model.Change
import app.quanonex.church.model.Event
import app.quanonex.church.model.Group
import app.quanonex.church.post.rows.PostBaseRowViewHolder
import org.joda.time.LocalDate

/**
 * Adapter whose view types are layout resource ids, so onCreateViewHolder inflates the type
 * directly and picks the holder from the same id.
 */
class EventsAdapter : RecyclerView.Adapter<BetterViewHolder>() {
    var delegate: CalendarView.Delegate? = null
    var dataSource: CalendarView.DataSource? = null
    /**
     * Changed only by updateWith; rows receive its negation, so rows are told to show group
     * details only while no group is selected on the timeline.
     */
    private var isGroupSelectedOnTimeline: Boolean = false
    val events = mutableListOf<Event>()

    class DiffUtilCallback(
        private val oldItems: List<Event>,
        private val newItems: List<Event>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldItems.size

        override fun getNewListSize() = newItems.size

        // Identity combines _id and start, so two entries sharing an _id but with different starts
        // are treated as separate rows.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldItems.getOrNull(oldItemPosition)?._id == newItems.getOrNull(newItemPosition)?._id &&
                    oldItems.getOrNull(oldItemPosition)?.start == newItems.getOrNull(newItemPosition)?.start

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            oldItems.getOrNull(oldItemPosition) == newItems.getOrNull(newItemPosition)

        // The Change is read by the payload overload of onBindViewHolder; if either index is out
        // of range this returns null, no payload is delivered and the full bind runs.
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            oldItems.getOrNull(oldItemPosition)?.let { old ->
                newItems.getOrNull(newItemPosition)?.let { new ->
                    Change(old, new)
                }
            }
    }

    override fun getItemCount() = events.size

    /**
     * Order matters: an event flagged as a loading indicator gets the loading layout even if it
     * also has a sectionDate, and an out-of-range position falls back to the plain row layout.
     */
    override fun getItemViewType(position: Int) = when (val event = events.getOrNull(position)) {
        null -> R.layout.row_event
        else -> when {
            event.isLoadingIndicator -> R.layout.row_loading
            event.sectionDate != null -> R.layout.row_event_section
            else -> R.layout.row_event
        }
    }

    override fun onBindViewHolder(viewHolder: BetterViewHolder, position: Int) {
        // Loading rows carry no event, so any listener is cleared and nothing else is bound.
        if (viewHolder is EventLoadingRowViewHolder) {
            viewHolder.setOnClickListener(null)
            return
        }

        val event = events.getOrNull(position) ?: return

        if (viewHolder is EventSectionViewHolder) {
            // A section without a date shows today.
            viewHolder.updateWith(event.sectionDate ?: LocalDate.now())
            return
        }

        if (viewHolder !is EventRowViewHolder) return
        // Without both delegate and dataSource, an event row is left unbound and keeps whatever it
        // showed before.
        val delegate = delegate ?: return
        val dataSource = dataSource ?: return

        // The row is bound only when the data source resolves the event's group; otherwise nothing
        // is set on it.
        dataSource.group(event.groupId)?.let { group ->
            viewHolder.setOnClickListener {
                // Read at click time, because a payload rebind keeps this listener for newer
                // contents and rows move.
                val position = viewHolder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    events.getOrNull(position)?.let(delegate::onEventSelected)
                }
            }

            viewHolder.onGroupNameClicked = {
                delegate.onGroupSelected(it)
            }

            viewHolder.onGroupImageClicked = {
                delegate.onGroupTitleOrImageClicked(it)
            }

            viewHolder.updateWith(event, group, dataSource::fileUrl, isGroupSelectedOnTimeline.not())
        }
    }

    override fun onBindViewHolder(
        viewHolder: BetterViewHolder,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        // No payload means a full rebind: super forwards to the two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(viewHolder, position, payloads)
            return
        }
        // Only the first payload is used, and it is expected to be the Change built by
        // getChangePayload.
        val (oldItem, newItem) = (payloads.first() as Change<Event>).run {
            oldData to newData
        }

        if (viewHolder is EventLoadingRowViewHolder) {
            super.onBindViewHolder(viewHolder, position, payloads)
            return
        }

        // No return here; a section holder then falls through, and the type check further down
        // skips it.
        if (viewHolder is EventSectionViewHolder) {
            if (oldItem != newItem) {
                viewHolder.updateWith(newItem.sectionDate)
            }
        }

        val dataSource = dataSource ?: return
        val group = dataSource.group(newItem.groupId) ?: return

        // The click listener from the full bind is kept, so only the displayed contents are
        // refreshed.
        if (viewHolder is EventRowViewHolder) {
            if (oldItem != newItem) {
                viewHolder.updateWith(
                    newItem,
                    group,
                    dataSource::fileUrl,
                    isGroupSelectedOnTimeline.not()
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)

        return when (viewType) {
            R.layout.row_event_section -> EventSectionViewHolder(view)
            R.layout.row_loading -> EventLoadingRowViewHolder(view)
            else -> EventRowViewHolder(view)
        }
    }

    override fun onViewRecycled(viewHolder: BetterViewHolder) {
        // Only holders that are PostBaseRowViewHolder are reset for reuse.
        if (viewHolder !is PostBaseRowViewHolder) return
        viewHolder.prepareForReuse()
    }

    fun updateWith(newEvents: List<Event>, isGroupSelectedOnTimeline: Boolean) {
        this.isGroupSelectedOnTimeline = isGroupSelectedOnTimeline

        // The diff runs against a copy because events is cleared next; updates are dispatched only
        // after the list holds newEvents, so rebinds read the new data.
        val diffUtil = DiffUtil.calculateDiff(DiffUtilCallback(events.toList(), newEvents))
        events.clear()
        events += newEvents
        diffUtil.dispatchUpdatesTo(this)
    }
}
