/*
 * Shows a bottom sheet for sharing a giving QR code: copying its link, passing a download file
 * name and URL to a callback, posting it to a group through a callback, or sending a text message
 * through an installed app. The caller sets the public properties first and then calls show, which
 * refreshes the QR header and reloads both lists. One object is the data source and delegate for
 * two recycler views, and isGroups decides per call whether the groups list or the apps list
 * answers. Each action hides the sheet once it has the data it needs; missing data makes it return
 * silently with the sheet still open.
 */
package app.quanonex.church.common.ui.share

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.SendTextIntent
import app.quanonex.church.common.extension.android.copyToClipboardAndShowToast
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.glide.loadImage
import app.quanonex.church.common.ui.ButtonWithImage
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.main.userprofile.ImageWithTextSquareRowViewHolder
import app.quanonex.church.model.CornerRadius
import app.quanonex.church.model.Group
import app.quanonex.church.model.QRCode
import app.quanonex.church.model.getExtension

import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textview.MaterialTextView

import com.bumptech.glide.load.resource.bitmap.FitCenter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class GivingShareSheet(context: Context) : BottomSheetDialog(context), EasyRecyclerView.DataSource, EasyRecyclerView.Delegate, CoroutineScope by MainScope() {

    var fundraiserName: String? = null
    /**
     * Receives the built file name and the QR image URL as a string; the sheet does no downloading
     * itself.
     */
    var onDownloadQRCodeSelected: ((fileName: String, stringUrl: String) -> Unit)? = null
    var onShareInGroupSelected: ((group: Group) -> Unit)? = null
    /**
     * Turns a stored image key into a loadable URL; when it is null, downloading does nothing and
     * images load without a URL.
     */
    var fileUrl: ((String?) -> GlideUrl?)? = null
    /**
     * When null, the QR title, image and link are hidden and the plain title view is shown
     * instead.
     */
    var qrCode: QRCode? = null
    var title: String? = null
    /**
     * Read only when show runs, so a new list appears only after the next show; an empty list
     * hides the groups row and its divider.
     */
    var groups: List<Group> = emptyList()

    /**
     * Queried once per sheet, so apps installed after construction stay out of the list.
     */
    private val apps = context.packageManager.queryIntentActivities(SendTextIntent(), 0)

    init {
        // The layout must be set before any findViewById below, or those non-null assertions would
        // throw.
        setContentView(R.layout.giving_share_sheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<ButtonWithImage>(R.id.givingShareSheetCopyButton)!!.setOnClickListener { copyQRCodeToClipBoard() }
        findViewById<ButtonWithImage>(R.id.givingShareSheetDownloadButton)!!.setOnClickListener { downloadQRCode() }
        findViewById<EasyRecyclerView>(R.id.givingShareSheetGroupsRecyclerview)!!.dataSource = this
        findViewById<EasyRecyclerView>(R.id.givingShareSheetGroupsRecyclerview)!!.delegate = this
        findViewById<EasyRecyclerView>(R.id.givingShareSheetAppsRecyclerview)!!.dataSource = this
        findViewById<EasyRecyclerView>(R.id.givingShareSheetAppsRecyclerview)!!.delegate = this
    }

    private fun downloadQRCode() {
        val qrCode = this.qrCode ?: return

        val fileUrl = fileUrl ?: return
        // Returns early when the resolver gives no URL for the image key.
        val url = fileUrl(qrCode.imageKey) ?: return
        val fileName: String

        // Falls back to the charities string, so the file always gets a name.
        val fundraiserName = fundraiserName ?: context.getString(R.string.charities)

        // Spaces are removed and letters lowercased, so a fundraiser named "Spring Drive" gives
        // "QRCode_springdrive" followed by the QR code's extension.
        fileName = "QRCode_${fundraiserName.replace(" ", "").lowercase()}${qrCode.getExtension()}"

        onDownloadQRCodeSelected?.invoke(fileName, url.toStringUrl())

        hide()
    }

    private fun copyQRCodeToClipBoard() {
        val qrCode = this.qrCode ?: return

        context.copyToClipboardAndShowToast(context.getString(R.string.link), qrCode.url)

        hide()
    }

    // Both recycler views share this data source and delegate; rows come either from groups or from apps.
    private fun isGroups(recyclerView: EasyRecyclerView): Boolean {
        // Any recycler view other than the groups one is treated as the apps list.
        return recyclerView == findViewById<EasyRecyclerView?>(R.id.givingShareSheetGroupsRecyclerview)
    }

    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int {
        return if (isGroups(recyclerView)) {
            groups.count()
        } else {
            apps.count()
        }
    }

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int {
        return R.layout.row_image_with_text_square
    }

    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): ImageWithTextSquareRowViewHolder {
        return ImageWithTextSquareRowViewHolder(itemView)
    }

    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long {
        // Uses the row item's hashCode as its id, and 0 when the row is out of range.
        return (if (isGroups(recyclerView)) groups.getOrNull(indexPath.row) else apps.getOrNull(indexPath.row))?.hashCode()?.toLong() ?: 0
    }

    override fun prepareViewHolderForDisplay(recyclerView: EasyRecyclerView, holder: BetterViewHolder, indexPath: IndexPath) {
        // This cast holds because viewHolderForItemView creates only this holder type.
        val holder = holder as ImageWithTextSquareRowViewHolder
        if (isGroups(recyclerView)) {
            val group = groups.getOrNull(indexPath.row) ?: return
            holder.updateWith(group, fileUrl?.invoke(group.image?.key))
        } else {
            val info = apps.getOrNull(indexPath.row) ?: return
            holder.updateWith(context.packageManager, info)
        }
    }

    /**
     * The early returns below also skip hide, so the sheet stays open when the row or QR code is
     * missing.
     */
    override fun onRowSelected(recyclerView: EasyRecyclerView, holder: BetterViewHolder, indexPath: IndexPath) {
        if (isGroups(recyclerView)) {
            val group = groups.getOrNull(indexPath.row) ?: return
            onShareInGroupSelected?.invoke(group)
        } else {
            val info = apps.getOrNull(indexPath.row) ?: return
            val qrCode = this.qrCode ?: return

            // Uses the fundraiser wording when a fundraiser name is set, otherwise the general
            // giving text; both carry the QR link.
            val message = if (fundraiserName != null)
                context.getString(R.string.giving_link_explanation_fundraiser, fundraiserName, qrCode.url)
            else
                context.getString(R.string.giving_link_explanation, qrCode.url)
            // Aims the send intent at the chosen app's activity rather than opening a chooser.
            val sendIntent = SendTextIntent(message, info.activityInfo)
            context.startActivity(sendIntent)
        }

        hide()
    }

    override fun show() {
        super.show()

        // Runs on every show, so property changes made since the last show appear.
        updateUI()

        findViewById<View>(R.id.givingShareSheetDivider1)!!.visibility = if (groups.isEmpty()) View.GONE else View.VISIBLE
        findViewById<EasyRecyclerView>(R.id.givingShareSheetGroupsRecyclerview)!!.apply {
            visibility = if (groups.isEmpty()) View.GONE else View.VISIBLE
            scrollToTop()
            // Reloads rows because groups may have been replaced since the last show.
            notifyDataSetChanged()
        }
        findViewById<EasyRecyclerView>(R.id.givingShareSheetAppsRecyclerview)!!.apply {
            scrollToTop()
            notifyDataSetChanged()
        }
    }

    fun updateUI() {
        val hasQRCode = qrCode != null

        findViewById<MaterialTextView>(R.id.givingShareSheetQRCodeTitleTextView)!!.apply {
            text = title
            visibility = if (hasQRCode) View.VISIBLE else View.GONE
        }

        findViewById<AppCompatImageView>(R.id.givingShareSheetQRCodeImageView)!!.apply {
            loadImage(
                fileUrl?.invoke(qrCode?.thumbnailKey),
                CornerRadius(this@GivingShareSheet.context.resources.dp(5f)),
                FitCenter(),
                false
            )
            visibility = if (hasQRCode) View.VISIBLE else View.GONE
        }

        findViewById<MaterialTextView>(R.id.givingShareSheetQRCodeSubtitleTextView)!!.apply {
            text = qrCode?.url
            visibility = if (hasQRCode) View.VISIBLE else View.GONE
        }

        // Shares the same title as the QR title view, but only one of the two is visible at a
        // time, depending on whether a QR code is set.
        findViewById<MaterialTextView>(R.id.givingShareSheetTitleTextView)!!.apply {
            text = title
            visibility = if (hasQRCode) View.GONE else View.VISIBLE
        }
    }
}
