/*
 * Reads display data for a resolved activity: its own label, its icon and its application's label.
 * Each is loaded through the given PackageManager, and labels are converted to String.
 */
package app.quanonex.church.common.extension.android

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

fun ResolveInfo.getActivityName(packageManager: PackageManager): String {
    return this.activityInfo.loadLabel(packageManager).toString()
}

fun ResolveInfo.getApplicationIcon(packageManager: PackageManager): Drawable {
    return this.loadIcon(packageManager)
}

fun ResolveInfo.getApplicationName(packageManager: PackageManager): String {
    return this.activityInfo.applicationInfo.loadLabel(packageManager).toString()
}
