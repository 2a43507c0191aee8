/*
 * Selects the share sheet's header icon, title, styles and outgoing message.
 */
package app.quanonex.church.common.ui.share

enum class ShareType {
    POST,
    GROUP,
    DISCOVER_GROUPS,
}
