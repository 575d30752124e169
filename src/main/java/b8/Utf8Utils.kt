package b8

import okio.Buffer
import a8.ByteString

/**
 * Lowercase digits, indexed by nibble value 0 to 15.
 */
val HEX_CHARS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Returns the number of UTF-16 chars before the `index`th code point in `utf8` (the total char
 * count if `utf8` has fewer code points), or `-1` if a control character other than '\n' and '\r',
 * U+FFFD or malformed UTF-8 comes first.
 */
internal fun utf8CharIndex(utf8: ByteArray, index: Int) = codePointIndexToCharIndex(utf8, index)

/** Returns the integer value of the hex digit `c`. */
internal fun hexValue(c: Char) = hexDigitValue(c)

internal inline fun ByteString.writeSegmentTo(buffer: Buffer, offset: Int, byteCount: Int) {
    buffer.write(internalArray(), offset, byteCount)
}

/**
 * Returns the number of UTF-16 chars before the code point at `codePointCount` in the UTF-8
 * encoded `utf8`, or `-1` if a rejected or malformed code point comes first.
 */
internal fun codePointIndexToCharIndex(utf8: ByteArray, codePointCount: Int): Int {
    var i = 0
    var j = 0
    var charCount = 0
    val s = utf8.size
    while (i < s) {
        val b0 = utf8[i].toInt()
        // Bytes are signed, so a non-negative value is a one-byte code point. The arithmetic
        // shifts below match lead bytes this way: 110xxxxx shr 5, 1110xxxx shr 4 and 11110xxx shr
        // 3 all give -2.
        if (b0 >= 0) {

            // 0xxxxxxx
            val codePoint = b0
            i++
            if (j++ == codePointCount) {
                return charCount
            }

            when (codePoint) {
                '\n'.code, '\r'.code -> {
                    // line separators are allowed
                }

                in 0x00..0x1f,
                in 0x7f..0x9f -> {
                    // C0 control characters
                    // C1 control characters
                    return -1
                }

                0xfffd -> {
                    // replacement character
                    return -1
                }
            }

            charCount += if (codePoint < 0x10000) 1 else 2
        } else if (b0 shr 5 == -2) {

            // 110xxxxx 10xxxxxx
            if (s <= i + 1) {
                // A malformed sequence yields -1 only when it comes before the target; at the
                // target the count so far is still returned.
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // incomplete character - too few bytes.
            }
            val b1 = utf8[i + 1].toInt()
            if (b1 and 0xc0 != 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // second byte is not a continuation byte - invalid UTF-8
            }
            // Both bytes are sign-extended, and 0xf80 cancels those high bits and the marker bits.
            // Example: C3 A9 gives 0xFFFFF029 xor 0xFFFFF0C0 = 0xE9.
            val codePoint = b1 xor 0xf80 xor (b0 shl 6)
            if (codePoint < 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // overlong encoding - invalid UTF-8
            }
            if (j++ == codePointCount) {
                return charCount
            }

            when (codePoint) {
                '\n'.code, '\r'.code -> {
                    // line separators are allowed
                }

                in 0x00..0x1f,
                in 0x7f..0x9f -> {
                    // C0 control characters
                    // C1 control characters
                    return -1
                }

                0xfffd -> {
                    // replacement character
                    return -1
                }
            }

            charCount += if (codePoint < 0x10000) 1 else 2
            i += 2
        } else if (b0 shr 4 == -2) {

            // 1110xxxx 10xxxxxx 10xxxxxx
            if (s <= i + 2) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // incomplete character - too few bytes.
            }
            val b1 = utf8[i + 1].toInt()
            if (b1 and 0xc0 != 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // second byte is not a continuation byte - invalid UTF-8
            }
            val b2 = utf8[i + 2].toInt()
            if (b2 and 0xc0 != 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // third byte is not a continuation byte - invalid UTF-8
            }
            // The constant cancels the sign extension and marker bits of all three bytes. Example:
            // E2 82 AC decodes to 0x20AC.
            val codePoint = (b1 shl 6) xor (0xfffe1f80.toInt() xor b2) xor (b0 shl 12)
            if (codePoint < 0x800) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // overlong encoding - invalid UTF-8
            }
            // UTF-16 surrogate halves may not be encoded as code points of their own.
            if (codePoint in 0xd800..0xdfff) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // surrogate code point - invalid UTF-8
            }
            if (j++ == codePointCount) {
                return charCount
            }

            when (codePoint) {
                '\n'.code, '\r'.code -> {
                    // line separators are allowed
                }

                in 0x00..0x1f,
                in 0x7f..0x9f -> {
                    // C0 control characters
                    // C1 control characters
                    return -1
                }

                0xfffd -> {
                    // replacement character
                    return -1
                }
            }

            charCount += if (codePoint < 0x10000) 1 else 2
            i += 3
        } else if (b0 shr 3 == -2) {

            // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
            if (s <= i + 3) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // incomplete character - too few bytes.
            }
            val b1 = utf8[i + 1].toInt()
            if (b1 and 0xc0 != 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // second byte is not a continuation byte - invalid UTF-8
            }
            val b2 = utf8[i + 2].toInt()
            if (b2 and 0xc0 != 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // third byte is not a continuation byte - invalid UTF-8
            }
            val b3 = utf8[i + 3].toInt()
            if (b3 and 0xc0 != 0x80) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // fourth byte is not a continuation byte - invalid UTF-8
            }
            // The constant plays the same cancelling role for four bytes. Example: F0 9F 98 80
            // decodes to 0x1F600.
            val codePoint = b3 xor 0x381f80 xor (b2 shl 6) xor (b1 shl 12) xor (b0 shl 18)
            if (codePoint > 0x10ffff || codePoint in 0xd800..0xdfff) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // beyond U+10FFFF or a surrogate code point - invalid UTF-8
            }
            // Four bytes are needed only from U+10000 up; anything lower has a shorter encoding.
            if (codePoint < 0x10000) {
                if (j == codePointCount) {
                    return charCount
                }
                return -1 // overlong encoding - invalid UTF-8
            }
            if (j++ == codePointCount) {
                return charCount
            }

            when (codePoint) {
                '\n'.code, '\r'.code -> {
                    // line separators are allowed
                }

                in 0x00..0x1f,
                in 0x7f..0x9f -> {
                    // C0 control characters
                    // C1 control characters
                    return -1
                }

                0xfffd -> {
                    // replacement character
                    return -1
                }
            }

            // Only code points from U+10000 up reach here, so this always adds 2, a UTF-16
            // surrogate pair.
            charCount += if (codePoint < 0x10000) 1 else 2
            i += 4
        } else {
            // A continuation byte in lead position, or a lead byte of the form 11111xxx, lands
            // here.
            if (j == codePointCount) {
                return charCount
            }
            return -1 // unexpected continuation byte or invalid lead byte - invalid UTF-8
        }
    }
    // Input ran out before `codePointCount` code points, so the total UTF-16 length is returned;
    // an empty array gives 0.
    return charCount
}

/** Returns the integer value of the hex digit `c`. */
internal fun hexDigitValue(c: Char): Int {
    // Upper- and lowercase letters are both accepted; anything else throws rather than returning a
    // sentinel.
    return when (c) {
        in '0'..'9' -> c.code - '0'.code
        in 'a'..'f' -> c.code - 'a'.code + 10
        in 'A'..'F' -> c.code - 'A'.code + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}
