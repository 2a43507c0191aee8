/*
 * Derives upload phase flags from UploadInfo; both are false while no files are queued, and
 * uploading stays true until progress reaches 100.
 */
package app.quanonex.church.model

val UploadInfo.isCompressing: Boolean
  get() = numberOfFilesToCompress > 0 && numberOfCompressedFiles != numberOfFilesToCompress

val UploadInfo.isUploading: Boolean
  get() = numberOfFilesToCompress > 0 && uploadProgress != 100
