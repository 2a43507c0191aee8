package app.quanonex.church.common.ui.share

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.SendTextIntent
import app.quanonex.church.common.extension.android.colorStateList
import app.quanonex.church.common.extension.android.copyToClipboardAndShowToast
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.ui.ButtonWithImage
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.main.userprofile.ImageWithTextSquareRowViewHolder
import app.quanonex.church.model.CornerRadius
import app.quanonex.church.model.Group

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import app.quanonex.church.common.ui.media.ImageTransformation
import com.bumptech.glide.load.model.GlideUrl

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView

/**
 * Bottom sheet that copies a share link, shares into one of the user's groups, or sends the link
 * as text to an installed app. It is the data source and delegate for both recycler views and
 * tells them apart with isGroups().
 */
class ShareSheet(context: Context) : BottomSheetDialog(context), CoroutineScope by MainScope(), EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    /**
     * Queried once, when the sheet is built. Apps installed or removed later show up only in a
     * newly built sheet.
     */
    private val apps = context.packageManager.queryIntentActivities(SendTextIntent(), 0)
    private var onShareInGroupSelected: ((Group) -> Unit)? = null
    private var description: String? = null
    private var shareUrl: String? = null
    private var fileUrl: ((String?) -> GlideUrl)? = null
    private var groups = listOf<Group>()
    private var thumbnailKey: String? = null
    private var type: ShareType = ShareType.POST

    init {
        setContentView(R.layout.share_sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<ButtonWithImage>(R.id.shareSheetCopyButton)!!.setOnClickListener { copyUrlToClipBoard() }
        findViewById<EasyRecyclerView>(R.id.shareSheetGroupsRecyclerview)!!.dataSource = this
        findViewById<EasyRecyclerView>(R.id.shareSheetGroupsRecyclerview)!!.delegate = this
        findViewById<EasyRecyclerView>(R.id.shareSheetAppsRecyclerview)!!.dataSource = this
        findViewById<EasyRecyclerView>(R.id.shareSheetAppsRecyclerview)!!.delegate = this
    }

    override fun show() {
        // The setters only store values. Everything set before show() is applied here, so changes
        // made while the sheet is open stay hidden until the next show().
        super.show()
        updateUI()
        // The divider and the groups list are hidden together when there is no group to share
        // into.
        findViewById<View>(R.id.shareSheetDivider1)!!.isVisible = groups.isNotEmpty()
        findViewById<EasyRecyclerView>(R.id.shareSheetGroupsRecyclerview)!!.isVisible = groups.isNotEmpty()
        findViewById<EasyRecyclerView>(R.id.shareSheetGroupsRecyclerview)!!.scrollToTop()
        // Groups may have been replaced through setGroups() since the last show, so both lists are
        // rebound and scrolled to the top.
        findViewById<EasyRecyclerView>(R.id.shareSheetGroupsRecyclerview)!!.notifyDataSetChanged()
        findViewById<EasyRecyclerView>(R.id.shareSheetAppsRecyclerview)!!.scrollToTop()
        findViewById<EasyRecyclerView>(R.id.shareSheetAppsRecyclerview)!!.notifyDataSetChanged()
    }

    fun updateUI() {

        if (thumbnailKey != null) {
            // The view is reused between shows, so the 8dp padding and tint from the placeholder
            // branch must be undone before a photo loads.
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.setPadding(0, 0, 0, 0)
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.imageTintList = null
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.background = context.drawable(R.drawable.shape_square_rounded_corner_6dp_grey_3)
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.loadImage(fileUrl?.invoke(thumbnailKey), CornerRadius(context.dp(6.0f)), ImageTransformation())
        }

        else {
            val padding = context.dp(8)
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.setPadding(padding, padding, padding, padding)
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.imageTintList = context.colorStateList(if (type == ShareType.GROUP) R.color.white else R.color.colorPrimary)
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.background = context.drawable(if (type == ShareType.GROUP) R.drawable.shape_square_rounded_corner_6dp_church_specific_color else R.drawable.shape_square_rounded_corner_6dp_grey_3)
            findViewById<AppCompatImageView>(R.id.shareSheetImageView)!!.setImageDrawable(when (type) {
                ShareType.POST -> context.drawable(R.drawable.ic_message)
                ShareType.GROUP -> context.drawable(R.drawable.ic_group_placeholder)
                ShareType.DISCOVER_GROUPS -> context.drawable(R.drawable.ic_discover_groups)
            })
        }

        findViewById<MaterialTextView>(R.id.shareSheetTitleTextView)!!.text = when (type) {
            ShareType.POST -> context.getString(R.string.share_post)
            ShareType.GROUP -> context.getString(R.string.share_group)
            ShareType.DISCOVER_GROUPS -> context.getString(R.string.share_feature)
        }

        // The bold style swaps sides. For POST the title is bold; for GROUP and DISCOVER_GROUPS
        // the description is bold and the title is a footnote.
        findViewById<MaterialTextView>(R.id.shareSheetTitleTextView)!!.setTextAppearance(context, when (type) {
            ShareType.POST -> R.style.TextView_Primary_Bold
            ShareType.GROUP -> R.style.TextView_Secondary_Footnote
            ShareType.DISCOVER_GROUPS -> R.style.TextView_Secondary_Footnote
        })

        findViewById<MaterialTextView>(R.id.shareSheetDescriptionTextView)!!.text = description
        findViewById<MaterialTextView>(R.id.shareSheetDescriptionTextView)!!.setTextAppearance(context, when (type) {
            ShareType.POST -> R.style.TextView_Secondary_Footnote
            ShareType.GROUP -> R.style.TextView_Primary_Bold
            ShareType.DISCOVER_GROUPS -> R.style.TextView_Primary_Bold
        })
    }

    private fun copyUrlToClipBoard() {
        // Without a URL nothing is copied and the sheet stays open.
        val url = shareUrl ?: return
        context.copyToClipboardAndShowToast(context.getString(R.string.link), url)
        dismiss()
    }

    // EasyRecyclerView

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        // Any view that is not the groups list is served the apps list.
        return if (recyclerView.isGroups()) groups.size else apps.size
    }

    override fun onRowSelected(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        if (view.isGroups()) {
            // An out-of-range row returns before dismiss(), so the sheet stays open.
            val group = groups.getOrNull(path.row) ?: return
            onShareInGroupSelected?.invoke(group)
        }

        else {
            val resolveInfo = apps.getOrNull(path.row) ?: return
            // POST sends the bare URL, which may be null. The other types wrap the URL in a
            // localized sentence.
            val message = when (type) {
                ShareType.POST -> shareUrl
                ShareType.GROUP -> context.getString(R.string.view_or_join_group_via_link, shareUrl)
                ShareType.DISCOVER_GROUPS -> context.getString(R.string.discover_groups_in_app_via_link, context.getString(R.string.app_name), shareUrl)
            }
            val intent = SendTextIntent(message, resolveInfo.activityInfo)
            context.startActivity(intent)
        }

        dismiss()
    }

    override fun prepareViewHolderForDisplay(view: EasyRecyclerView, holder: BetterViewHolder, path: IndexPath) {
        // Every row uses one view type, so this cast holds for both lists.
        holder as ImageWithTextSquareRowViewHolder

        if (view.isGroups()) {
            val group = groups.getOrNull(path.row) ?: return
            holder.updateWith(group, fileUrl?.invoke(group.image?.key))
        }

        else {
            val resolveInfo = apps.getOrNull(path.row) ?: return
            holder.updateWith(context.packageManager, resolveInfo)
        }
    }

    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        return if (recyclerView.isGroups()) {
            // Rows past the end get id 0. The Int hash is widened to Long.
            groups.getOrNull(indexPath.row)?.hashCode() ?: 0
        }

        else {
            apps.getOrNull(indexPath.row)?.hashCode() ?: 0
        }.toLong()
    }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        return R.layout.row_image_with_text_square
    }

    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): ImageWithTextSquareRowViewHolder {
        return ImageWithTextSquareRowViewHolder(itemView)
    }

    // Extension Functions

    private fun EasyRecyclerView?.isGroups(): Boolean {
        // A null receiver never matches, so it falls through to the apps branch.
        return this == findViewById<EasyRecyclerView>(R.id.shareSheetGroupsRecyclerview)
    }

    // Getters / Setters

    fun getDescription(): String? {
        return description
    }

    fun getFileUrl(): ((String?) -> GlideUrl)? {
        return fileUrl
    }

    fun getGroups(): List<Group> {
        return groups
    }

    fun getOnShareInGroupSelected(): ((Group) -> Unit)? {
        return onShareInGroupSelected
    }

    fun getShareUrl(): String? {
        return shareUrl
    }

    fun getThumbnailKey(): String? {
        return thumbnailKey
    }

    fun getType(): ShareType {
        return type
    }

    fun setDescription(value: String?) {
        description = value
    }

    fun setFileUrl(value: ((String?) -> GlideUrl)?) {
        fileUrl = value
    }

    /**
     * Takes effect only at the next show().
     */
    fun setGroups(value: List<Group>) {
        groups = value
    }

    fun setOnShareInGroupSelected(value: ((Group) -> Unit)?) {
        onShareInGroupSelected = value
    }

    fun setShareUrl(value: String?) {
        shareUrl = value
    }

    fun setThumbnailKey(value: String?) {
        thumbnailKey = value
    }

    /**
     * Used by updateUI() and onRowSelected(), so set it before show().
     */
    fun setType(value: ShareType) {
        type = value
    }
}
