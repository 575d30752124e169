/*
 * Wraps a response body as a length plus a buffered source, and close() quietly closes whatever
 * source() returns. The companion factories either wrap an existing BufferedSource with a given
 * length, or copy a byte array into a new okio Buffer and use the array size as its length.
 */
package app.http

import okhttp3.internal.closeQuietly
import java.io.Closeable
import okio.Buffer
import okio.BufferedSource

abstract class ResponseBody : Closeable {

  abstract fun contentLength(): Long

  abstract fun source(): BufferedSource

  override fun close() {
    source().closeQuietly()
  }

  // The content type is accepted but not kept.
  private class SourceResponseBody(
      contentType: Resource?,
      private val length: Long,
      private val bufferedSource: BufferedSource) : ResponseBody() {

    override fun contentLength() = length

    override fun source() = bufferedSource
  }

  companion object {
    fun BufferedSource.asResponseBody(contentType: Resource?, contentLength: Long): ResponseBody =
        SourceResponseBody(contentType, contentLength, this)

    fun ByteArray.toResponseBody(contentType: Resource? = null): ResponseBody =
        Buffer().write(this).asResponseBody(contentType, size.toLong())
  }
}
