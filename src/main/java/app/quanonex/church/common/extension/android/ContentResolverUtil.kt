package app.quanonex.church.common.extension.android

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/**
 * The content URI of the first entry in collection whose display name is displayName, or null
 * when there is none.
 */
fun ContentResolver.findFile(collection: Uri, displayName: String): Uri? {
    val projection = arrayOf(MediaStore.MediaColumns._ID)
    val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} = ?"
    return query(collection, projection, selection, arrayOf(displayName), null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID))
            ContentUris.withAppendedId(collection, id)
        } else {
            null
        }
    }
}
