package app.quanonex.church.common.extension.core

import android.content.Context
import android.text.format.Formatter

/**
 * A byte count as the device writes file sizes, e.g. "1.23 MB".
 */
fun Long.formatFileSize(context: Context): String = Formatter.formatFileSize(context, this)

/**
 * A byte count as the device writes file sizes, rounded more, e.g. "1.2 MB".
 */
fun Long.formatShortFileSize(context: Context): String = Formatter.formatShortFileSize(context, this)
