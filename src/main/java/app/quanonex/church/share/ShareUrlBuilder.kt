/*
 * Builds share URLs with `groupId`, `postId` or `discover` query parameters under a fixed share
 * path.
 */
package app.quanonex.church.share

class ShareUrlBuilder(private val baseUrl: String) {

	private val shareUrl = "$baseUrl/share/com.example.congregation"

	fun groupUrl(groupId: String) = "$shareUrl?groupId=$groupId"

	fun postUrl(groupId: String, postId: String) = "$shareUrl?groupId=$groupId&postId=$postId"

	fun discoverGroupsUrl() = "$shareUrl?discover=groups"
}
