/*
 * Row holder for message-only posts, adding nothing beyond PostBaseRowViewHolder.
 */
package app.quanonex.church.post.rows

import android.view.View

class PostMessageRowViewHolder(override val containerView: View) : PostBaseRowViewHolder(containerView)
