/*
 * Shows the progress of an UploadInfo. Assigning uploadInfo runs updateUI, which reads the derived
 * private properties fresh from the current value each time. It shows either the determinate bar
 * with explanation text or, when neither compressing nor uploading, only the activity indicator.
 */
package app.quanonex.church.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.isVisible
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.model.UploadInfo
import app.quanonex.church.model.isCompressing
import app.quanonex.church.model.isUploading
import com.google.android.material.textview.MaterialTextView

class UploadInfoView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0

) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * The default value does not pass through the setter, so updateUI first runs on the first
     * assignment.
     */
    var uploadInfo: UploadInfo = UploadInfo()
        set(value) {
            field = value
            updateUI()
        }

    private val numberOfCompressedFiles: Int
        get() = uploadInfo.numberOfCompressedFiles

    private val numberOfFilesToCompress: Int
        get() = uploadInfo.numberOfFilesToCompress

    private val progressExplanation: String
        get() = when {
            // Adds one to show the file in progress. For example, 2 compressed of 5 passes "3" and
            // "5" to the format string.
            isCompressing() -> getString(
                R.string.compressing_files_message,
                (numberOfCompressedFiles + 1).toString(),
                numberOfFilesToCompress.toString()
            )
            isUploading() -> getString(R.string.uploading_files)
            else -> ""
        }

    init {
        addSubview(R.layout.upload_info_view)
    }

    private fun isCompressing(): Boolean = uploadInfo.isCompressing

    private fun isUploading(): Boolean = uploadInfo.isUploading

    private fun updateUI() {
        // Compressing takes precedence: while it is true, the bar shows compressProgress even if
        // uploading is also true.
        findViewById<ProgressBar>(R.id.uploadInfoProgressIndicator).progress =
            if (isCompressing()) uploadInfo.compressProgress else uploadInfo.uploadProgress
        findViewById<ProgressBar>(R.id.uploadInfoProgressIndicator).isVisible =
            isCompressing() || uploadInfo.isUploading
        // Reads back the bar's visibility, so the bar's line must run first. The spinner is always
        // the inverse of the bar.
        findViewById<ProgressBar>(R.id.uploadInfoActivityIndicator).isVisible =
            !findViewById<ProgressBar>(R.id.uploadInfoProgressIndicator).isVisible
        findViewById<MaterialTextView>(R.id.uploadInfoProgressExplanationTextView).isVisible =
            findViewById<ProgressBar>(R.id.uploadInfoProgressIndicator).isVisible
        findViewById<MaterialTextView>(R.id.uploadInfoProgressExplanationTextView).text =
            progressExplanation
    }
}
