/*
 * Maps each AndroidPermission constant to its Android manifest permission string; the exhaustive
 * when makes any new constant need a mapping here.
 */
package app.quanonex.church.model

import android.Manifest

fun AndroidPermission.getManifestPermission(): String = when (this) {
    AndroidPermission.CAMERA -> Manifest.permission.CAMERA
    AndroidPermission.READ_EXTERNAL_STORAGE -> Manifest.permission.READ_EXTERNAL_STORAGE
    AndroidPermission.WRITE_EXTERNAL_STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
}
