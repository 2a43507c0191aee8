package app.quanonex.church.common.extension.os

import android.os.Build

/**
 * True on Android 7.0 (API 24) and later.
 */
fun isAndroidNougatOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
