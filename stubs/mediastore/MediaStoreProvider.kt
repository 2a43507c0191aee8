// A stand-in for the device's MediaStore (Robolectric has none), for tests: one table of rows, as the
// device keeps its files, each in the collection it was inserted into (images/media, video/media,
// downloads) on any volume (external, external_primary), with the values it was inserted with and its
// bytes in the app's cache. Like the device it fills in _ID, _SIZE (the bytes' length), MEDIA_TYPE
// (from MIME_TYPE), BUCKET_DISPLAY_NAME (the RELATIVE_PATH's last folder) and DATE_ADDED; the Files
// collection (file) holds every row. Queries select by the uri's id or by `column = value` terms
// joined with OR (a value, or ? for the next argument). Tests register it under MediaStore.AUTHORITY.
package stubs.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private class Row(val id: Long, val collection: String, val values: ContentValues)

    private val rows = mutableListOf<Row>()

    override fun onCreate() = true

    /** The collection's path without the volume (images/media, downloads, file, ...) and the item's id, if any. */
    private fun parse(uri: Uri): Pair<String, Long?> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val segments = uri.pathSegments.drop(1).let { if (id != null) it.dropLast(1) else it }
        return segments.joinToString("/") to id
    }

    private fun inCollection(row: Row, collection: String) = collection == "file" || row.collection == collection

    private fun row(uri: Uri) = parse(uri).let { (collection, id) -> rows.firstOrNull { it.id == id && inCollection(it, collection) } }

    private fun file(row: Row) = File(context!!.cacheDir, "mediastore/${row.id}")

    /** The row's columns: those it was inserted with, and those the store fills in. */
    private fun columns(row: Row): Map<String, Any?> {
        val values = row.values.keySet().associateWith { row.values.get(it) }.toMutableMap()
        val mimeType = row.values.getAsString(MediaColumns.MIME_TYPE).orEmpty()
        values[MediaColumns._ID] = row.id
        values[MediaColumns.SIZE] = file(row).length()
        values[FileColumns.MEDIA_TYPE] = when (mimeType.substringBefore('/')) {
            "image" -> FileColumns.MEDIA_TYPE_IMAGE
            "video" -> FileColumns.MEDIA_TYPE_VIDEO
            "audio" -> FileColumns.MEDIA_TYPE_AUDIO
            else -> FileColumns.MEDIA_TYPE_NONE
        }
        row.values.getAsString(MediaColumns.RELATIVE_PATH)?.let { path ->
            values[MediaColumns.BUCKET_DISPLAY_NAME] = path.trimEnd('/').substringAfterLast('/')
        }
        return values
    }

    /** Whether the row's columns meet the selection: `column = value` terms joined with OR, ? taking the next argument. */
    private fun matches(columns: Map<String, Any?>, selection: String?, args: Array<out String>?): Boolean {
        if (selection.isNullOrBlank()) return true
        val next = args.orEmpty().iterator()
        return selection.split(Regex("\\s+OR\\s+", RegexOption.IGNORE_CASE)).map { term ->
            val (column, value) = Regex("""\s*(\w+)\s*=\s*(\?|'[^']*'|\S+)\s*""").matchEntire(term)?.destructured
                ?: throw IllegalArgumentException("selection not understood: $selection")
            columns[column]?.toString() == if (value == "?") next.next() else value.trim('\'')
        }.any { it }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = Row((rows.maxOfOrNull { it.id } ?: 0) + 1, parse(uri).first, ContentValues(values ?: ContentValues()))
        if (!row.values.containsKey(MediaColumns.DATE_ADDED)) row.values.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        file(row).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }
        rows += row
        return ContentUris.withAppendedId(uri, row.id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (collection, id) = parse(uri)
        val found = rows.filter { (id == null || it.id == id) && inCollection(it, collection) }.map(::columns)
            .filter { matches(it, selection, selectionArgs) }
        val names = projection ?: found.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(names).apply { found.forEach { row -> addRow(names.map { row[it] }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = row(uri)?.values?.getAsString(MediaColumns.MIME_TYPE)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        row(uri)?.let { row -> values?.let(row.values::putAll); 1 } ?: 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        row(uri)?.let { row -> rows -= row; file(row).delete(); 1 } ?: 0
}
