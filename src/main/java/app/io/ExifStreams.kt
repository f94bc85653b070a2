/*
 * Wraps streams for EXIF reading and byte copies; a null stream makes the reader throw IOException
 * before ExifInterface is built.
 */
package app.io

import android.media.ExifInterface
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Reads the EXIF data of a picture from a stream; a missing stream cannot be read. */
class ExifReader(input: InputStream?) : ExifInterface(input ?: throw IOException("No stream to read EXIF data from"))

/** A byte source whose reads fill the whole request unless the stream ends. */
class ByteSource(private val input: InputStream) {
    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        var total = 0
        // One stream read may return fewer bytes than asked, e.g. asking 100 of a stream that
        // gives 60 then 40 returns 100, and with only 30 left it returns 30.
        while (total < length) {
            val count = input.read(buffer, offset + total, length - total)
            if (count == -1) break
            total += count
        }
        return total
    }
}

/** A byte sink. */
class ByteSink(private val output: OutputStream) {
    fun write(buffer: ByteArray, offset: Int, length: Int) = output.write(buffer, offset, length)
}
