/*
 * Writes input streams into files, creates files and single directories under a parent, and
 * guesses a file's MIME and OkHttp media type from its extension.
 */
package app.quanonex.church.common.extension.java.io

import android.webkit.MimeTypeMap
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

fun InputStream.copyTo(file: File) {
    // Creates or truncates the file; use closes only this output, leaving the input open for the
    // caller.
    FileOutputStream(file).use { output ->
        copyTo(output)
    }
}

fun InputStream.copyToDirectory(parent: File, name: String): File {
    val newFile = createNewFile(parent, name)
    copyTo(newFile)
    return newFile
}

/**
 * A missing entry is created as a directory (mkdir).
 */
fun createDirectoryIfNotExists(dir: File, name: String): File {
    val result = File(dir, name)
    if (!result.exists()) {
        // Creates one level only; a false result is ignored.
        result.mkdir()
    }
    return result
}

fun createNewFile(parent: File, name: String): File {
    val file = File(parent, name)
    file.createNewFile()
    return file
}

val File.mimeType: String?
    get() = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.extension)

val File.mediaType: MediaType?
    get() = mimeType?.toMediaTypeOrNull()
