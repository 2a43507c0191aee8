// A stand-in for the device's MediaStore (Robolectric has none), for tests: rows kept per
// collection (Downloads, Images, ...) with the values they were inserted with and their bytes in the
// app's cache; found by id, or by display name. Tests register it under MediaStore.AUTHORITY.
package stubs.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private class Row(val id: Long, val collection: String, val values: ContentValues)

    private val rows = mutableListOf<Row>()

    override fun onCreate() = true

    /** The collection's path (external/downloads, external/images/media, ...) and the item's id, if any. */
    private fun parse(uri: Uri): Pair<String, Long?> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val segments = if (id != null) uri.pathSegments.dropLast(1) else uri.pathSegments
        return segments.joinToString("/") to id
    }

    private fun row(uri: Uri) = parse(uri).second?.let { id -> rows.firstOrNull { it.id == id } }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = Row(rows.size + 1L, parse(uri).first, ContentValues(values ?: ContentValues()))
        rows += row
        return ContentUris.withAppendedId(uri, row.id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (collection, id) = parse(uri)
        val found = when {
            id != null -> rows.filter { it.id == id }
            selectionArgs != null -> rows.filter { it.collection == collection && it.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == selectionArgs.firstOrNull() }
            else -> rows.filter { it.collection == collection || collection.endsWith("/file") }
        }
        val columns = projection ?: (found.flatMap { it.values.keySet() } + MediaStore.MediaColumns._ID).distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            found.forEach { row -> addRow(columns.map { if (it == MediaStore.MediaColumns._ID) row.id else row.values.get(it) }) }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        val file = File(context!!.cacheDir, "mediastore/${row.id}").apply { parentFile!!.mkdirs(); if (!exists()) createNewFile() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = row(uri)?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        row(uri)?.let { row -> values?.let(row.values::putAll); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (rows.removeAll { it.id == parse(uri).second }) 1 else 0
}
