package b8

import okio.Buffer
import a8.D
import a8.b_2

internal val HEX_DIGITS = D.a("0123456789abcdef")

internal inline fun Buffer.attachUnsafeCursor(unsafeCursor: Buffer.UnsafeCursor): Buffer.UnsafeCursor {
    return b_2.g(unsafeCursor).apply {
        check(buffer == null) { "already attached to a buffer" }
        buffer = this@attachUnsafeCursor
        readWrite = true
    }
}

internal inline fun Buffer.readUtf8LineInternal(
    newline: Long
): String = when {
    // `newline` is the index of the '\n'; the `newline > 0` test keeps the look-back for a
    // preceding '\r' from reading index -1.
    newline > 0 && this[newline - 1] == '\r'.code.toByte() -> {
        // Read everything until '\r\n', then skip the '\r\n'.
        val s = readUtf8(newline - 1L)
        skip(2L)
        s
    }
    else -> {
        // Read everything until '\n', then skip the '\n'.
        val s = readUtf8(newline)
        skip(1L)
        s
    }
}
