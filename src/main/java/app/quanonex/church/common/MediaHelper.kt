/*
 * Creates a new, empty JPEG photo entry and returns it as a LocalImage with a timestamp-based
 * name. createPhoto hands the name to insertFile. On API 29 and up insertFile adds a MediaStore
 * row; below that it creates a FileProvider-shared file in app storage. The photo path callback
 * runs only on the older path, because only that path has a real file path to report.
 */
package app.quanonex.church.common

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import app.quanonex.church.R
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.MimeType

import java.io.File
import java.io.IOException

class MediaHelper {

    companion object {
        /**
         * Inserts a new file in shared gallery storage and returns its Uri.
         * Below API 29 the file is created in the app's external pictures directory instead.
         */
        @Throws(IOException::class)
        private fun insertFile(
            context: Context,
            savePhotoPath: ((String) -> Unit),
            folder: String,
            name: String,
            fileExtension: String,
            mimeType: String,
            timestamp: Long
        ): Uri? {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val fileName = name + fileExtension

                val collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                val values = ContentValues()

                values.put(MediaStore.Images.Media.TITLE, fileName)
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folder + "/")
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp)
                // DATE_TAKEN is stored in milliseconds but DATE_ADDED in seconds, so a timestamp
                // of 5,000 ms gives 5.
                values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timestamp / 1000)

                context.contentResolver.insert(collection, values)
            } else {
                insertFileLegacy(context, savePhotoPath, name, fileExtension)
            }
        }

        /**
         * Inserts a file in the external pictures directory of the app and returns its Uri.
         */
        @Throws(IOException::class)
        private fun insertFileLegacy(
            context: Context,
            savePhotoPath: ((String) -> Unit),
            name: String,
            fileExtension: String
        ): Uri {
            // 'Folder' property is ignored in this scenario.

            val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // createTempFile puts generated characters between name and extension, so the file is
            // unique but not named exactly name plus extension; a null storageDir falls back to
            // the system temp directory.
            val imageFile = File.createTempFile(name, fileExtension, storageDir)
            val currentPhotoPath = imageFile.absolutePath

            // The absolute path is reported here because only this branch has a real file path.
            savePhotoPath.invoke(currentPhotoPath)

            return FileProvider.getUriForFile(
                context,
                context.getString(R.string.file_provider_authority),
                imageFile)
        }

        /**
         * Create a new photo file in shared media storage (API 29+)
         * or in app specific external storage (below API 29).
         */
        @Throws(IOException::class)
        fun createPhoto(
            context: Context,
            savePhotoPath: ((String) -> Unit)
        ): LocalImage {
            val folder = "Camera"
            val timestamp = System.currentTimeMillis()
            // The name comes from the current time in milliseconds, e.g. JPEG_1234 for a timestamp
            // of 1234, giving the document name JPEG_1234.jpg.
            val name = "JPEG_" + timestamp
            val mimeType = MimeType.JPEG
            val fileExtension = ".jpg"

            val documentName = name + fileExtension

            // A null Uri from the content resolver fails here with NullPointerException rather
            // than being returned.
            val photoUri = insertFile(context, savePhotoPath, folder, name, fileExtension, mimeType.value, timestamp)!!

            return LocalImage(
                folder,
                documentName,
                mimeType,
                photoUri,
                timestamp)
        }
    }
}
