/*
 * Compression counts and progress values for an upload, all starting at zero.
 */
package app.quanonex.church.model

data class UploadInfo(
  val numberOfFilesToCompress: Int = 0,
  val numberOfCompressedFiles: Int = 0,
  val compressProgress: Int = 0,
  val uploadProgress: Int = 0
)
