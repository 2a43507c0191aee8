/*
 * A view holder for the events list's loading row, which the divider decoration treats as a row to
 * leave undivided.
 */
package app.quanonex.church.events

import android.view.View
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

class EventLoadingRowViewHolder(val containerView: View) : BetterViewHolder(containerView)
