/*
 * Wraps the data source's fileUrl as a URL-to-GlideUrl function, returning null whenever the
 * source does.
 */
package app.quanonex.church.post.detail

import com.bumptech.glide.load.model.GlideUrl

private class ShareSheetFileUrlReference(private val dataSource: PostDetailView.DataSource) : (String) -> GlideUrl? {

	override fun invoke(url: String) : GlideUrl? {
		return dataSource.fileUrl(url)
	}
}
