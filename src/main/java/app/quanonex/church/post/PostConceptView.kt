/*
 * Shows a post that is a concept or being edited as a card, and hides itself for any other post.
 * updateWith decides visibility and then fills two areas. setActivityIndicator derives compression
 * and upload progress from the post's local media and its progress map. setError picks messages
 * and buttons from the post's exception. Buttons pass the bound post to nullable callbacks that
 * are read at click time.
 */
package app.quanonex.church.post

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.view.isVisible

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addSubview
import app.quanonex.church.common.extension.android.getString
import app.quanonex.church.common.extension.core.firstKeyOrNull
import app.quanonex.church.common.extension.core.formatShortFileSize
import app.quanonex.church.donkey.DonkeyException
import app.quanonex.church.donkey.FileTooLargeException
import app.quanonex.church.donkey.FilesTooLargeException
import app.quanonex.church.model.Post
import app.quanonex.church.model.isExistingButEditingPost

import android.view.View
import android.widget.TextView
import com.google.android.material.progressindicator.LinearProgressIndicator

class PostConceptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        addSubview(R.layout.post_concept_view)
        // Clips the container's content to its outline, so children follow the background's shape.
        findViewById<View>(R.id.postConceptViewContainer).clipToOutline = true
    }

    fun updateWith(post: Post) {
        // Editing posts take the same path as concepts. A post with neither flag is hidden, and
        // its subviews are left as they were.
        val isPostConcept = post.isConcept || post.isEditing
        val hasError = post.exception != null

        setVisibility(
            if (isPostConcept) {
                VISIBLE
            } else {
                GONE
            }
        )

        if (isPostConcept) {
            setActivityIndicator(post, hasError)
            setError(post, hasError)
        }
    }

    private fun setActivityIndicator(post: Post, hasError: Boolean) {
        val numberOfFiles = post.localImages.size + post.localVideos.size + post.localPdfs.size
        // The file still being compressed has a progress between 1 and 99
        val fileToCompress = post.compressProgressByMedia.firstKeyOrNull { _, progress ->
            progress in 1..99
        }
        // For example, 3 files at 100, 40 and 0 give 1 compressed file and a file in progress at
        // 40, and the text reads file 2 of 3.
        val numberOfCompressedFiles = post.compressProgressByMedia.count { (_, progress) ->
            progress == 100
        }

        // When no file is between 1 and 99, the key is null, nothing is found and the progress
        // falls back to 0.
        val progressOfFileCompression = post.compressProgressByMedia[fileToCompress] ?: 0
        // Counts are compared, not keys. A post with no local media is therefore never compressing
        // (0 equals 0).
        val isCompressing = numberOfCompressedFiles != numberOfFiles
        // At uploadProgress 100 the bar hides unless compression is still running, and the
        // activity indicator shows. Below 100 the bar shows the upload progress.
        val isUploading = post.uploadProgress == 100

        findViewById<View>(R.id.postConceptActivityIndicatorView).setVisibility(if (hasError) GONE else VISIBLE)
        findViewById<LinearProgressIndicator>(R.id.postConceptProgressIndicator).setProgress(if (isCompressing) progressOfFileCompression else post.uploadProgress)
        findViewById<LinearProgressIndicator>(R.id.postConceptProgressIndicator).setVisibility(if (isCompressing || !isUploading) VISIBLE else GONE)
        findViewById<View>(R.id.postConceptActivityIndicator).setVisibility(if (isUploading) VISIBLE else GONE)
        // Reads the bar visibility set just above, so this line must stay after it.
        findViewById<TextView>(R.id.postConceptProgressExplanationTextView).setVisibility(if (findViewById<LinearProgressIndicator>(R.id.postConceptProgressIndicator).isVisible) VISIBLE else GONE)
        // Adding 1 gives the 1-based position of the file in progress.
        findViewById<TextView>(R.id.postConceptProgressExplanationTextView).text = if (isCompressing) {
            getString(
                R.string.compressing_files_message,
                numberOfCompressedFiles + 1,
                numberOfFiles
            )
        } else {
            getString(
                R.string.uploading_files
            )
        }
    }

    private fun setError(post: Post, hasError: Boolean) {
        val exception = post.exception

        findViewById<View>(R.id.postConceptErrorView).setVisibility(if (hasError) VISIBLE else GONE)
        // DonkeyException types supply their own localized title. Any other exception, or none,
        // gets the generic message.
        findViewById<TextView>(R.id.postConceptErrorTitleTextView).text = when (exception) {
            is DonkeyException -> exception.localizedMessage(context)
            else -> getString(R.string.message_something_went_wrong)
        }
        // Only the two too-large exceptions show the size limit, formatted for display.
        findViewById<TextView>(R.id.postConceptErrorSubtitleTextView).text = when (exception) {
            is FilesTooLargeException,
            is FileTooLargeException -> getString(
                R.string.maximum_of,
                50_000_000.toLong().formatShortFileSize(context)
            )

            else -> getString(R.string.try_again)
        }

        // Delete is hidden for an existing post being edited, whether or not there is an error.
        // The edit and try-again buttons below appear only with an error.
        findViewById<View>(R.id.postConceptDeletePostButton).setVisibility(
            if (post.isExistingButEditingPost) {
                GONE
            } else {
                VISIBLE
            }
        )

        findViewById<View>(R.id.postConceptDeletePostButton).setOnClickListener {
            onDeletePostButtonClicked?.invoke(post)
        }

        findViewById<View>(R.id.postConceptEditPostButton).setVisibility(if (hasError) VISIBLE else GONE)
        findViewById<View>(R.id.postConceptEditPostButton).setOnClickListener {
            onEditPostButtonClicked?.invoke(post)
        }

        findViewById<View>(R.id.postConceptTryAgainButton).setVisibility(if (hasError) VISIBLE else GONE)
        findViewById<View>(R.id.postConceptTryAgainButton).setOnClickListener {
            onTryAgainButtonClicked?.invoke(post)
        }
    }

    var onTryAgainButtonClicked: ((Post) -> Unit)? = null
    var onDeletePostButtonClicked: ((Post) -> Unit)? = null
    var onEditPostButtonClicked: ((Post) -> Unit)? = null
}
