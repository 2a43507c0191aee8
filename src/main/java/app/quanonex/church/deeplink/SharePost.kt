/*
 * Deep link that carries a group and the id of a post to share.
 */
package app.quanonex.church.deeplink

import app.quanonex.church.model.Group

class SharePost(val group: Group, val postId: String) : DeepLink()
