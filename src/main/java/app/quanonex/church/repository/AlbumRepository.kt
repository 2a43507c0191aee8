/*
 * Loads images and videos from the device's shared media store, groups them into albums by bucket
 * name, and also turns media picked through an Intent into image or video models. loadAlbums
 * queries the external files collection, getMediaFromCursorAndCloseCursor turns each usable row
 * into a LocalImage or LocalVideo, and onAlbumsLoaded groups these and assigns albums, whose
 * setter pushes the list to every registered Observer. A null cursor is reported to observers
 * through notifyLoadingFailed instead. The companion's toLocalImages and toLocalVideos resolve
 * each picked Uri with its own query and drop any that fail or lack a name, a known MIME type or a
 * positive size.
 */
package app.quanonex.church.repository

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import androidx.annotation.Keep
import app.quanonex.church.common.extension.android.determineSize
import app.quanonex.church.common.extension.android.getUriFromData
import app.quanonex.church.common.extension.graphics.getBitmapSize
import app.quanonex.church.model.Album
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.LocalImageOrVideo
import app.quanonex.church.model.LocalVideo
import app.quanonex.church.model.MimeType
import app.quanonex.church.model.toMimeType

/**
 * Holds the most recent album list and the observer set; loading runs synchronously on the thread
 * that calls loadAlbums, and observers are called on that same thread.
 */
@Keep
class AlbumRepository(val context: Context) {

    /**
     * Both callbacks have empty default bodies, so an observer overrides only the one it cares
     * about.
     */
    interface Observer {
        fun onLoadingAlbumsFailed(exception: Exception) {}
        fun onLoadingAlbumsSucceeded(albums: List<Album>) {}
    }

    companion object {
        /**
         * DURATION is appended only when withDuration is true, so a picked image is queried
         * without the video-only column; loadAlbums uses the default of true because its rows mix
         * images and videos.
         */
        @SuppressLint("InlinedApi")
        private fun getProjection(withDuration: Boolean = true): Array<String> =
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.ORIENTATION,
            ).let { projection ->
                if (withDuration) projection + MediaStore.Video.VideoColumns.DURATION else projection
            }

        /**
         * Reads the first row for one picked Uri and builds a LocalVideo when isVideo is true,
         * else a LocalImage, with an empty bucket name. Returns null when the query yields no
         * cursor, when the row lacks a display name or a recognised MIME type, when no positive
         * size can be found, or when any step throws.
         */
        @SuppressLint("InlinedApi")
        private fun Context.toLocalImageOrVideo(uri: Uri, isVideo: Boolean): LocalImageOrVideo? =
            try {
                contentResolver.query(
                    uri,
                    getProjection(isVideo),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    cursor.moveToFirst()

                    val idColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media._ID)

                    val displayNameColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)

                    val mimeTypeColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)

                    val dateAddedColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)

                    val widthColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media.WIDTH)

                    val heightColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT)

                    val orientationColumnIndex =
                        cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)

                    // The duration index is read only when isVideo is true, which matches the
                    // projection, since only video queries request that column.
                    val durationColumnIndex =
                        cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)

                    // The row id is appended to the Images or Video external collection below, so
                    // the model carries a media-store content Uri rather than the picked Uri
                    // itself.
                    val id = cursor.getLong(idColumnIndex)
                    val displayName =
                        if (cursor.isNull(displayNameColumnIndex)) null else
                            cursor.getString(displayNameColumnIndex)
                    // toMimeType can yield null for an unrecognised type string, and a null MIME
                    // type makes this method return null further down.
                    val mimeType =
                        (if (cursor.isNull(mimeTypeColumnIndex)) null else
                            cursor.getString(mimeTypeColumnIndex))?.toMimeType()
                    // DATE_ADDED is stored in seconds since the epoch, so it is converted to
                    // milliseconds.
                    val dateTakenInMillis = cursor.getLong(dateAddedColumnIndex) * 1000
                    val width = cursor.getInt(widthColumnIndex)
                    val height = cursor.getInt(heightColumnIndex)
                    val orientation = cursor.getInt(orientationColumnIndex)
                    // Images always get a duration of 0.
                    val duration = if (isVideo) cursor.getLong(durationColumnIndex) else 0L
                    // For example, a video row with id 42 gets the Video external content Uri with
                    // 42 appended as its last path segment.
                    val contentUri = ContentUris.withAppendedId(
                        if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    // Use the stored dimensions when known, else measure the media itself.
                    val size =
                        if (width > 0 && height > 0) determineSize(width, height, orientation)
                        else getBitmapSize(this, contentUri, isVideo)

                    cursor.close()

                    // All four checks must pass; otherwise null is returned, and the mapNotNull in
                    // the callers drops it.
                    if (size.width > 0 && size.height > 0 && displayName != null && mimeType != null) {
                        // A picked item belongs to no album, so its bucket name is the empty
                        // string.
                        if (isVideo) LocalVideo(
                            "",
                            displayName,
                            mimeType,
                            contentUri,
                            dateTakenInMillis,
                            size.width,
                            size.height,
                            duration,
                        ) else LocalImage(
                            "",
                            displayName,
                            mimeType,
                            contentUri,
                            dateTakenInMillis,
                            size.width,
                            size.height,
                        )
                    } else null
                }
            } catch (exception: Exception) {
                // The failure is printed and turned into null, so one unreadable Uri drops only
                // that item instead of aborting the whole list.
                exception.printStackTrace()

                null
            }

        /**
         * Each Uri from the Intent is resolved as an image, and the safe cast drops anything that
         * did not come back as a LocalImage; a null Intent or a null Uri list yields an empty
         * list.
         */
        fun Context.toLocalImages(data: Intent?): List<LocalImage> =
            data?.getUriFromData()?.mapNotNull { uri ->
                toLocalImageOrVideo(uri, false) as? LocalImage
            } ?: listOf()

        /**
         * Same flow as toLocalImages, but each Uri is resolved as a video and only LocalVideo
         * results are kept.
         */
        fun Context.toLocalVideos(data: Intent?): List<LocalVideo> =
            data?.getUriFromData()?.mapNotNull { uri ->
                toLocalImageOrVideo(uri, true) as? LocalVideo
            } ?: listOf()
    }

    /**
     * Keeps only files-collection rows whose MEDIA_TYPE is image or video, so audio and other
     * files never reach the cursor.
     */
    private val selection =
        "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}" +
                " OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"

    /**
     * Every assignment notifies all observers, even when the new list equals the old one. An
     * observer added later does not receive the current list until the next load.
     */
    var albums = listOf<Album>()
        private set(value) {
            field = value

            observers.forEach { observer -> observer.onLoadingAlbumsSucceeded(albums) }
        }

    /**
     * An immutable set that add and remove replace as a whole, so a notification loop iterates a
     * snapshot, and adding the same observer twice has no extra effect.
     */
    private var observers = setOf<AlbumRepository.Observer>()

    private fun notifyLoadingFailed(exception: Exception) {
        observers.forEach { observer -> observer.onLoadingAlbumsFailed(exception) }
    }

    /**
     * Albums come out in the order their bucket name is first met in the cursor, because toSet
     * keeps insertion order. Each album holds the media of its bucket, newest first. For example,
     * rows A (Camera, 2000 ms), B (Screenshots, 1000 ms) and C (Camera, 3000 ms) give Camera [C,
     * A] and then Screenshots [B]. An empty cursor still assigns an empty list, which observers
     * receive as a success.
     */
    private fun onAlbumsLoaded(cursor: Cursor) {
        val mediaList = cursor.getMediaFromCursorAndCloseCursor()

        // One album per bucket, with its media newest first.
        mediaList.mapNotNull { mediaListItem ->
            mediaListItem.bucketName
        }.toSet().mapNotNull { name -> mediaList.firstOrNull { it.bucketName == name } }
            .map { mediaListItem -> mediaListItem.bucketName }.map { bucketName ->
                Album(
                    bucketName, mediaList.filter { it.bucketName == bucketName }
                        .sortedByDescending { it.dateTakenInMillis })
            }.let { albums = it }
    }

    /**
     * A row is kept only when it has a display name, a MIME type that maps to PNG, JPEG, GIF or
     * MP4, a bucket name and a positive size. Any other row is skipped silently. The cursor is
     * closed once every row has been read.
     */
    private fun Cursor.getMediaFromCursorAndCloseCursor(): List<LocalImageOrVideo> = buildList<LocalImageOrVideo> {
        val idColumnIndex =
            getColumnIndex(MediaStore.Images.Media._ID)

        val displayNameColumnIndex =
            getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)

        val mimeTypeColumnIndex =
            getColumnIndex(MediaStore.Images.Media.MIME_TYPE)

        val dateAddedColumnIndex =
            getColumnIndex(MediaStore.Images.Media.DATE_ADDED)

        val bucketDisplayNameColumnIndex =
            getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

        val widthColumnIndex =
            getColumnIndex(MediaStore.Images.Media.WIDTH)

        val heightColumnIndex =
            getColumnIndex(MediaStore.Images.Media.HEIGHT)

        val orientationColumnIndex =
            getColumnIndex(MediaStore.Images.Media.ORIENTATION)

        val durationColumnIndex =
            getColumnIndex(MediaStore.Video.VideoColumns.DURATION)

        // moveToFirst returns false for an empty cursor, so the loop is skipped and an empty list
        // is returned.
        if (moveToFirst()) {
            do {
                getLong(idColumnIndex).let { id ->
                    (if (isNull(displayNameColumnIndex)) null else getString(displayNameColumnIndex)).let { displayName ->
                        if (displayName != null) {
                            (if (isNull(mimeTypeColumnIndex)) null else getString(mimeTypeColumnIndex)).let { mimeType ->
                                if (mimeType != null) {
                                    // Type strings that toMimeType does not recognise become null
                                    // here and drop the row.
                                    mimeType.toMimeType()?.let { mimeType ->
                                        (getLong(dateAddedColumnIndex) * 1000).let { dateTakenInMillis ->
                                            (if (isNull(bucketDisplayNameColumnIndex)) null else getString(
                                                bucketDisplayNameColumnIndex
                                            )).let { bucketName ->
                                                if (bucketName != null) {
                                                    // Width, height, duration and orientation are read
                                                    // for every row, but duration is used only when the
                                                    // row turns out to be an MP4 video.
                                                    getInt(widthColumnIndex).let { width ->
                                                        getInt(heightColumnIndex).let { height ->
                                                            getLong(durationColumnIndex).let { duration ->
                                                                getInt(orientationColumnIndex).let { orientation ->
                                                                    when (mimeType) {
                                                                        // The MIME type picks the collection the content Uri
                                                                        // is built on; recognised types other than these
                                                                        // four give null, and the row is skipped.
                                                                        MimeType.PNG, MimeType.JPEG, MimeType.GIF ->
                                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                                                                        MimeType.MP4 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI

                                                                        else -> null
                                                                    }?.let { externalContentUri ->
                                                                        ContentUris.withAppendedId(
                                                                            externalContentUri,
                                                                            id
                                                                        )
                                                                    }?.let { uri ->
                                                                        (mimeType == MimeType.MP4).let { isVideo ->
                                                                            // Use the stored dimensions when known,
                                                                            // else measure the media itself.
                                                                            (if (width > 0 && height > 0)
                                                                                determineSize(
                                                                                    width,
                                                                                    height,
                                                                                    orientation
                                                                                )
                                                                            else getBitmapSize(
                                                                                context,
                                                                                uri,
                                                                                isVideo
                                                                            )).let { size ->
                                                                                // Media without a usable size is skipped.
                                                                                if (size.width > 0 && size.height > 0) {
                                                                                    // Unlike picked media, rows loaded here carry their
                                                                                    // bucket name, which onAlbumsLoaded uses to group
                                                                                    // them.
                                                                                    add(
                                                                                        if (isVideo) LocalVideo(
                                                                                            bucketName,
                                                                                            displayName,
                                                                                            mimeType,
                                                                                            uri,
                                                                                            dateTakenInMillis,
                                                                                            size.width,
                                                                                            size.height,
                                                                                            duration,
                                                                                        ) else LocalImage(
                                                                                            bucketName,
                                                                                            displayName,
                                                                                            mimeType,
                                                                                            uri,
                                                                                            dateTakenInMillis,
                                                                                            size.width,
                                                                                            size.height,
                                                                                        )
                                                                                    )
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (moveToNext())
        }

        close()
    }

    /**
     * The new observer is not notified at once; it hears only from the next load or failure.
     */
    fun addObserver(observer: AlbumRepository.Observer) {
        observers += observer
    }

    /**
     * Queries the whole external files collection with no sort order, so the order within the
     * cursor is the provider's default. The result reaches observers through the albums setter,
     * and a null cursor reports a failure whose message is "Cursor is null".
     */
    fun loadAlbums() {
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            getProjection(),
            selection,
            null,
            null
        )?.let { cursor ->
            onAlbumsLoaded(cursor)

            cursor.close()
        } ?: notifyLoadingFailed(Exception("Cursor is null"))
    }

    /**
     * Removing an observer that was never added leaves the set unchanged.
     */
    fun removeObserver(observer: AlbumRepository.Observer) {
        observers -= observer
    }
}
