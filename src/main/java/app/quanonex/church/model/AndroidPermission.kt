/*
 * Permissions the app requests; getManifestPermission maps each one to its manifest string.
 */
package app.quanonex.church.model

enum class AndroidPermission {
    CAMERA,
    READ_EXTERNAL_STORAGE,
    WRITE_EXTERNAL_STORAGE
}
