/*
 * Shows a circular-style thumbnail, inflated from thumbnail_view, for a group, the creator of a
 * post, or a user. Each public updateWith overload forwards to an updateUI that first resets the
 * image and initials views. It then asks fileUrl for a URL built from the model's thumbnail key
 * and loads it through Glide. When no URL comes back, it draws a placeholder instead: a tinted
 * group icon, a generic user icon, or the user's initials on a coloured circle. The same
 * placeholder routine is also passed to loadThumbnail as its trailing callback. The RequestManager
 * from the latest load is kept so a later reset can clear it.
 */
package app.quanonex.church.common.ui.media

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.glide.clear
import app.quanonex.church.common.extension.glide.loadThumbnail
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.model.PostType
import app.quanonex.church.model.User
import app.quanonex.church.model.initials
import app.quanonex.church.model.thumbnailKey
import com.bumptech.glide.RequestManager
import com.google.android.material.textview.MaterialTextView
import com.bumptech.glide.load.model.GlideUrl
import java.util.Locale

class ThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /* Private Properties */

    private var requestManager: RequestManager? = null

    /* Init 'n Dispose */

    init {
        addSubview(R.layout.thumbnail_view)
    }

    /* Private Methods */

    private fun resetImageView() {
        // Cancels the previous load through the stored RequestManager, so a recycled view cannot
        // receive a late image from its old item.
        findViewById<AppCompatImageView>(R.id.thumbnailImageView).clear(
            requestManager
        )

        findViewById<AppCompatImageView>(R.id.thumbnailImageView).run {
            // Undoes everything the placeholders set; without this, a real photo could inherit the
            // centered scale, the placeholder background or the white tint.
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = null
            imageTintList = null
        }
    }

    private fun resetInitialsTextView() {
        findViewById<MaterialTextView>(R.id.initialsTextView).run {
            // Initials are hidden by default and shown only by setUserPlaceHolder for a non-null
            // user.
            text = ""
            visibility = View.GONE
        }
    }

    /**
     * A white-tinted group icon centered inside the picture placeholder background.
     */
    private fun setGroupPlaceHolder() {
        findViewById<AppCompatImageView>(R.id.thumbnailImageView).run {
            setImageDrawable(this@ThumbnailView.drawable(R.drawable.ic_group_placeholder))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            background = this@ThumbnailView.drawable(R.drawable.ic_picture_placeholder)
            imageTintList = this@ThumbnailView.colorStateList(R.color.white)
        }
    }

    private fun setPostCreatorPlaceHolder(post: Post) {
        // USER posts get the generic user icon because no User object is available here; GROUP and
        // FEED posts share the group placeholder.
        when (post.type) {
            PostType.USER -> setUserPlaceHolder(null)
            PostType.GROUP,
            PostType.FEED -> setGroupPlaceHolder()
        }
    }

    @SuppressLint("DefaultLocale")
    private fun setUserPlaceHolder(user: User?) {
        // A null user gets the generic icon; otherwise initials are shown over the coloured
        // circle, while the image view keeps the empty state left by resetImageView.
        if (user == null) {
            findViewById<AppCompatImageView>(R.id.thumbnailImageView).setImageDrawable(
                drawable(R.drawable.ic_user)
            )
        } else {
            findViewById<MaterialTextView>(R.id.initialsTextView).run {
                visibility = View.VISIBLE
                text = user.initials.uppercase(Locale.getDefault())
            }
            findViewById<AppCompatImageView>(R.id.thumbnailImageView).background =
                drawable(R.drawable.shape_circle_church_specific)
        }
    }

    /* Overloaded Private Methods */

    private fun updateUI(
        group: Group?,
        fileUrl: (String) -> GlideUrl?
    ) {
        // Resetting first means stale initials or a leftover placeholder never show beneath a
        // newly loaded image.
        resetInitialsTextView()
        resetImageView()

        // A null group, a missing thumbnailKey, or a null from fileUrl all lead to the group
        // placeholder.
        val imageUrl = group?.thumbnailKey?.let { fileUrl.invoke(it) }
        if (imageUrl != null) {
            requestManager = findViewById<AppCompatImageView>(R.id.thumbnailImageView)
                .loadThumbnail(
                    imageUrl,
                    centerCrop = true
                ) { setGroupPlaceHolder() }
        } else {
            setGroupPlaceHolder()
        }
    }

    private fun updateUI(
        post: Post,
        fileUrl: (String) -> GlideUrl?
    ) {
        resetInitialsTextView()
        resetImageView()

        // The URL comes from the creator's image thumbnail key; with no creator image, the
        // placeholder depends on the post type.
        val imageUrl = post.creatorImage?.let { fileUrl.invoke(it.thumbnailKey) }
        if (imageUrl != null) {
            requestManager = findViewById<AppCompatImageView>(R.id.thumbnailImageView)
                .loadThumbnail(
                    imageUrl,
                    centerCrop = true
                ) { setPostCreatorPlaceHolder(post) }
        } else {
            setPostCreatorPlaceHolder(post)
        }
    }

    @SuppressLint("DefaultLocale")
    private fun updateUI(
        user: User?,
        fileUrl: (String) -> GlideUrl?
    ) {
        resetInitialsTextView()
        resetImageView()

        // A user without an image falls back to initials, or to the generic icon when the user
        // itself is null.
        val imageUrl = user?.image?.let { fileUrl.invoke(it.thumbnailKey) }
        if (imageUrl != null) {
            requestManager = findViewById<AppCompatImageView>(R.id.thumbnailImageView)
                .loadThumbnail(
                    imageUrl,
                    centerCrop = true
                ) { setUserPlaceHolder(user) }
        } else {
            setUserPlaceHolder(user)
        }
    }

    /* Public Methods */

    fun prepareForReuse() {
        // Call this before rebinding a recycled view to cancel the pending load and clear any
        // placeholder state.
        resetInitialsTextView()
        resetImageView()
    }

    /**
     * The public overloads only forward to the matching updateUI, so all binding logic stays in
     * the private methods.
     */
    fun updateWith(
        group: Group?,
        fileUrl: (String) -> GlideUrl?
    ) = updateUI(group, fileUrl)

    fun updateWith(
        post: Post,
        fileUrl: (String) -> GlideUrl?
    ) = updateUI(post, fileUrl)

    fun updateWith(
        user: User?,
        fileUrl: (String) -> GlideUrl?
    ) = updateUI(user, fileUrl)

}
