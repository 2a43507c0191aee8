/*
 * Row holder for the loading indicator, with no binding logic of its own.
 */
package app.quanonex.church.post.rows

import android.view.View

import app.quanonex.church.common.ui.recyclerview.BetterViewHolder

class PostLoadingRowViewHolder(val containerView: View) : BetterViewHolder(containerView)
