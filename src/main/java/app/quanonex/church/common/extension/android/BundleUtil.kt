package app.quanonex.church.common.extension.android

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * Puts every entry of the map in the bundle under its key, typed by its value (String, Int,
 * Parcelable, ...); a value a bundle cannot hold throws IllegalArgumentException.
 */
operator fun Bundle.plusAssign(extras: Map<String, Any>) {
    putAll(bundleOf(*extras.toList().toTypedArray()))
}
