/*
 * Turns bytes into the string a call answers and back again: a named charset handles text, and
 * without one the bytes travel as base64.
 */
package app.util

import android.util.Base64
import java.nio.charset.Charset

/** The encoding of a read or write: text in a charset, or, without one, base64 of the bytes. */
sealed class CharsetCompat {
    abstract fun encode(bytes: ByteArray): String

    abstract fun decode(data: String): ByteArray

    companion object {
        /** Used for encoding names that no charset has. */
        val DEFAULT: CharsetCompat = CharsetWrapper(Charsets.UTF_8)
    }
}

/** No encoding was given: data travels as base64. */
object DefaultCharset : CharsetCompat() {
    /**
     * NO_WRAP keeps the base64 on one line; decoding with DEFAULT also accepts line breaks.
     */
    override fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    override fun decode(data: String): ByteArray = Base64.decode(data, Base64.DEFAULT)
}

class CharsetWrapper(val charset: Charset) : CharsetCompat() {
    override fun encode(bytes: ByteArray): String = String(bytes, charset)

    override fun decode(data: String): ByteArray = data.toByteArray(charset)
}
