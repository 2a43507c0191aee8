/*
 * Deep link that carries a group to share.
 */
package app.quanonex.church.deeplink

import app.quanonex.church.model.Group

class ShareGroup(val group: Group) : DeepLink()
